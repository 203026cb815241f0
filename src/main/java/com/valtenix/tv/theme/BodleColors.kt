/*
 * Holds the UI's fixed colour palette as one singleton of Compose colours: opaque base colours
 * first, then translucent variants made from them by changing alpha, then lower-camel aliases that
 * return the same values.
 */
package com.valtenix.tv.theme

import androidx.compose.ui.graphics.Color

/** Green-on-dark palette with an amber accent. */
object BodleColors {
    /**
     * Each literal is packed ARGB, so the leading FF makes these base colours fully opaque.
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
    /**
     * Keeps Green's RGB at 0.22 alpha, a little stronger than FocusFill's 0x33 (51/255, about
     * 0.20).
     */
    val FocusSelectionBg = Green.copy(alpha = 0.22f)
    /** Green at 0x33 alpha. */
    val FocusFill   = Color(0x3339D66A)
    /**
     * Object properties initialise top to bottom, so derived values like this must stay below the
     * colour they read.
     */
    val PanelEdge   = Border.copy(alpha = 0.65f)

    // The same colours under the camelCase names most of the UI reads.
    @get:JvmName("bgMarketingColor") val bgMarketing = BgMarketing
    @get:JvmName("bgDeepColor") val bgDeep = BgDeep
    @get:JvmName("bgSurfaceColor") val bgSurface = BgSurface
    @get:JvmName("bgCardColor") val bgCard = BgCard
    @get:JvmName("bgElevatedColor") val bgElevated = BgElevated
    @get:JvmName("borderColor") val border = Border
    @get:JvmName("textColor") val text = Text
    @get:JvmName("textBrightColor") val textBright = TextBright
    @get:JvmName("textSecondaryColor") val textSecondary = TextSecondary
    @get:JvmName("textMutedColor") val textMuted = TextMuted
    @get:JvmName("greenColor") val green = Green
    @get:JvmName("greenDimColor") val greenDim = GreenDim
    @get:JvmName("greenHoverColor") val greenHover = GreenHover
    @get:JvmName("onGreenColor") val onGreen = OnGreen
    @get:JvmName("errorColor") val error = Error
    /**
     * Follows FocusRing to Green, so changing Green also changes the focus ring.
     */
    @get:JvmName("focusRingColor") val focusRing = FocusRing
    @get:JvmName("focusFillColor") val focusFill = FocusFill
    @get:JvmName("panelEdgeColor") val panelEdge = PanelEdge
    /** The palette's amber accent. */
    @get:JvmName("accentColor") val accent = Amber
    /** Border at half strength, for quiet outlines. */
    @get:JvmName("borderSoftColor") val borderSoft = Border.copy(alpha = 0.5f)
}
