/*
 * Holds the fixed dark palette as Compose color constants, which the Material color scheme and the
 * wordmark drawing both read.
 */
package com.valtenix.common.theme

import androidx.compose.ui.graphics.Color

object BodleColors {
    // Backgrounds
    val BgMarketing = Color(0xFF0A0E14)
    val BgDeep = Color(0xFF070B10)
    val BgSurface = Color(0xFF0F1419)
    val BgCard = Color(0xFF141B24)
    val BgElevated = Color(0xFF1A2330)
    val Border = Color(0xFF2A3544)

    val Text = Color(0xFFF1F5F9)
    val TextMuted = Color(0xFF94A3B8)

    val Green = Color(0xFF39D66A)
    val GreenDim = Color(0xFF22C55E)
    val OnGreen = Color(0xFF041008)

    /**
     * This is an alias of the green accent, so changing Green also changes the focus ring.
     */
    val FocusRing = Green
    val Error = Color(0xFFF87171)
}
