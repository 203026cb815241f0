package com.valtenix.tv.ui

import androidx.compose.ui.graphics.Color

/**
 * Live Categories / Channels chrome: [LiveListUiColorsClassic] (dark translucent panels)
 * vs [LiveListUiColorsLight] (pale panels and cards, dark labels).
 */
data class LiveListUiColors(
    val panelCatsBg: Color,
    val panelListBg: Color,
    val rowBorder: Color,
    val listPanelBorder: Color,
    /** Surface tint of channel rows. */
    val channelRowSurface: Color,
    val progressTrack: Color,
    /** True for the pale rows of the light palette. */
    val lightListRows: Boolean,
    /** Label color for collapsed groups. */
    val collapsedGroupLabel: Color,
)
