package com.valtenix.tv.ui

import androidx.compose.foundation.shape.RoundedCornerShape
import com.valtenix.tv.theme.BodleColors

/** Badge colours of the live lists, taken from the Bodle palette. */
internal object TvTheme {
    val Accent = BodleColors.accent
    val TextMut = BodleColors.textMuted
    val Danger = BodleColors.error
}

/** Fully rounded ends, for pills and status dots. */
internal val TvPillShape = RoundedCornerShape(percent = 50)
