package com.valtenix.tv.theme

import androidx.compose.ui.graphics.Color

/** Green-on-dark palette with an amber accent. */
object BodleColors {
    /**
     * Colors are packed as 0xAARRGGBB; the leading FF makes every base color fully opaque.
     */
    val BgMarketing = Color(0xFF0A0E14)
    val BgDeep      = Color(0xFF070B10)
    val BgSurface   = Color(0xFF0F1419)
    val BgCard      = Color(0xFF141B24)
    val BgElevated  = Color(0xFF1A2330)
    val Border      = Color(0xFF2A3544)
    val Text        = Color(0xFFF1F5F9)
    val TextBright  = Color(0xFFF8FAFC)
    val TextSecondary = Color(0xFFE2E8F0)
    val TextMuted   = Color(0xFF94A3B8)
    val Green       = Color(0xFF39D66A)
    val GreenDim    = Color(0xFF22C55E)
    val GreenHover  = Color(0xFF6EE7A0)
    val OnGreen     = Color(0xFF041008)
    val Amber       = Color(0xFFFBBF24)
    val Error       = Color(0xFFF87171)

    /** Focus ring — solid green. */
    val FocusRing   = Green
    val FocusSelectionBg = Green.copy(alpha = 0.22f)
    /** Green at 0x33 alpha. */
    val FocusFill   = Color(0x3339D66A)
    /**
     * PanelEdge follows Border at 65% alpha, so it blends with whatever background sits beneath
     * the panel.
     */
    val PanelEdge   = Border.copy(alpha = 0.65f)
}
