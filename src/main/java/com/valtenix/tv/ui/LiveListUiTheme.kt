package com.valtenix.tv.ui

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.graphics.Color
import com.valtenix.tv.theme.BodleColors

/**
 * Classic palette: translucent dark panels with white-tinted rows and tracks.
 */
val LiveListUiColorsClassic: LiveListUiColors =
    LiveListUiColors(
        panelCatsBg = BodleColors.bgSurface.copy(alpha = 0.8f),
        panelListBg = BodleColors.bgDeep.copy(alpha = 0.8f),
        rowBorder = BodleColors.border.copy(alpha = 0.55f),
        listPanelBorder = BodleColors.panelEdge,
        channelRowSurface = Color.White.copy(alpha = 0.04f),
        progressTrack = Color.White.copy(alpha = 0.14f),
        lightListRows = false,
        collapsedGroupLabel = BodleColors.textSecondary,
    )

/**
 * Light palette: pale grey panels, light rows, dark labels.
 */
val LiveListUiColorsLight: LiveListUiColors =
    LiveListUiColors(
        // Pale grey sheet behind the rows.
        panelCatsBg = Color(0xCCE8EAEE),
        panelListBg = Color(0xCCDDE1E8),
        rowBorder = Color(0x4A3C3C43),
        listPanelBorder = Color(0x59787880),
        channelRowSurface = Color.White.copy(alpha = 0.55f),
        // Translucent dark track for progress bars on light panels.
        progressTrack = Color(0x383C3C43),
        lightListRows = true,
        collapsedGroupLabel = Color(0xFF1C1C1E),
    )

/** Colors for the Live Categories / Channels lists; defaults to the classic palette. */
val LocalLiveListUiColors: ProvidableCompositionLocal<LiveListUiColors> =
    compositionLocalOf<LiveListUiColors> { LiveListUiColorsClassic }

/**
 * Matching ignores case and surrounding spaces, so " Light " selects the light palette. Any other
 * code, including an empty one, falls back to classic.
 */
fun liveListUiColorsForPreferenceCode(code: String): LiveListUiColors =
    when (code.trim().lowercase()) {
        "light" -> LiveListUiColorsLight
        else -> LiveListUiColorsClassic
    }
