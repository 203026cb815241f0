/*
 * Builds the Material 3 theme for the TV screens from a fixed dark color scheme taken from
 * BodleColors and one large base typography. BodleTvTheme scales that typography's font sizes and
 * line heights by the chosen TvTextScale multiplier, then gives every text style the same black
 * outline shadow. It hands both to MaterialTheme for its content. All of these values are
 * immutable top-level vals built once, so the only input that varies is the scale passed in.
 */
package com.valtenix.tv.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp

/** TV dark theme, Bodle palette + 10-foot typography. */
private val TvDarkColors = darkColorScheme(
    primary = BodleColors.green,
    onPrimary = BodleColors.onGreen,
    primaryContainer = BodleColors.green.copy(alpha = 0.25f),
    onPrimaryContainer = BodleColors.textBright,
    secondary = BodleColors.border,
    onSecondary = BodleColors.text,
    tertiary = BodleColors.green,
    onTertiary = Color.Black,
    background = BodleColors.bgDeep,
    onBackground = BodleColors.text,
    surface = BodleColors.bgSurface,
    onSurface = BodleColors.text,
    surfaceVariant = BodleColors.border,
    onSurfaceVariant = BodleColors.textMuted,
    error = BodleColors.error,
    onError = Color.White,
    outline = BodleColors.border,
    outlineVariant = Color.White.copy(alpha = 0.12f),
)

/**
 * Because the offset is zero, the blurred black copy spreads evenly around each glyph and reads as
 * a soft outline rather than a drop shadow. The blur radius is in pixels, so it stays the same at
 * every text scale.
 */
private val TvTextOutlineShadow = Shadow(
    color = Color.Black.copy(alpha = 0.82f),
    offset = Offset.Zero,
    blurRadius = 1.6f,
)

/**
 * copy replaces whatever shadow the style already had, so any shadow set on a base style is
 * dropped here.
 */
private fun TextStyle.withTvTextOutline(): TextStyle =
    copy(shadow = TvTextOutlineShadow)

/**
 * Touches only the shadow field of each of the fifteen styles it lists, so it can run before or
 * after scaledTypography with the same result.
 */
private fun Typography.outlinedTypography(): Typography = copy(
    displayLarge = displayLarge.withTvTextOutline(),
    displayMedium = displayMedium.withTvTextOutline(),
    displaySmall = displaySmall.withTvTextOutline(),
    headlineLarge = headlineLarge.withTvTextOutline(),
    headlineMedium = headlineMedium.withTvTextOutline(),
    headlineSmall = headlineSmall.withTvTextOutline(),
    titleLarge = titleLarge.withTvTextOutline(),
    titleMedium = titleMedium.withTvTextOutline(),
    titleSmall = titleSmall.withTvTextOutline(),
    bodyLarge = bodyLarge.withTvTextOutline(),
    bodyMedium = bodyMedium.withTvTextOutline(),
    bodySmall = bodySmall.withTvTextOutline(),
    labelLarge = labelLarge.withTvTextOutline(),
    labelMedium = labelMedium.withTvTextOutline(),
    labelSmall = labelSmall.withTvTextOutline(),
)

/**
 * Starts from the library's default Typography and overrides sizes, line heights and most weights.
 * Any field not named keeps its default value, for example letterSpacing on most styles and
 * fontFamily everywhere except titleLarge. bodySmall also carries its own muted color. These
 * numbers are the exact sizes used at TvTextScale.Large, because that scale's multiplier is 1.
 */
private val TvTypographyLarge = Typography().let { base ->
    base.copy(
        displayLarge = base.displayLarge.copy(fontSize = 57.sp, lineHeight = 64.sp, fontWeight = FontWeight.Normal),
        displayMedium = base.displayMedium.copy(fontSize = 45.sp, lineHeight = 52.sp),
        displaySmall = base.displaySmall.copy(fontSize = 40.sp, lineHeight = 48.sp, fontWeight = FontWeight.SemiBold),
        headlineLarge = base.headlineLarge.copy(fontSize = 36.sp, lineHeight = 44.sp, fontWeight = FontWeight.Bold),
        headlineMedium = base.headlineMedium.copy(fontSize = 30.sp, lineHeight = 38.sp, fontWeight = FontWeight.Bold),
        headlineSmall = base.headlineSmall.copy(fontSize = 26.sp, lineHeight = 34.sp, fontWeight = FontWeight.Bold),
        titleLarge = base.titleLarge.copy(fontSize = 24.sp, lineHeight = 30.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.SansSerif),
        titleMedium = base.titleMedium.copy(fontSize = 20.sp, lineHeight = 26.sp, fontWeight = FontWeight.Bold),
        titleSmall = base.titleSmall.copy(fontSize = 18.sp, lineHeight = 24.sp, fontWeight = FontWeight.SemiBold),
        bodyLarge = base.bodyLarge.copy(fontSize = 20.sp, lineHeight = 26.sp, fontWeight = FontWeight.Normal),
        bodyMedium = base.bodyMedium.copy(fontSize = 18.sp, lineHeight = 24.sp),
        bodySmall = base.bodySmall.copy(color = BodleColors.textMuted, fontSize = 16.sp, lineHeight = 22.sp),
        labelLarge = base.labelLarge.copy(fontSize = 15.sp, lineHeight = 20.sp, fontWeight = FontWeight.Bold, letterSpacing = 0.08.sp),
        labelMedium = base.labelMedium.copy(fontSize = 14.sp, lineHeight = 18.sp, fontWeight = FontWeight.SemiBold),
        labelSmall = base.labelSmall.copy(fontSize = 13.sp, lineHeight = 16.sp, fontWeight = FontWeight.Medium),
    )
}

/**
 * Public alias for the palette's focus ring color, so it follows any change to
 * BodleColors.focusRing.
 */
val WebOsFocusColor = BodleColors.focusRing

/**
 * Public alias for the green accent, the same color used as primary and tertiary in TvDarkColors.
 */
val WebOsActiveAccentColor = BodleColors.green

/**
 * Multiplies the raw number and always rebuilds the result as sp, whatever unit came in. Every
 * input here is an sp value from TvTypographyLarge, so the unit does not change in practice. For
 * example, 26.sp at 0.64 becomes 16.64.sp.
 */
private fun scaleTextUnit(value: TextUnit, mult: Float): TextUnit =
    (value.value * mult).sp

/**
 * Scales only fontSize and lineHeight, so their ratio is kept. letterSpacing, such as labelLarge's
 * 0.08.sp, is left unscaled. At Medium (0.80), displayLarge goes from 57/64 sp to 45.6/51.2 sp. At
 * Small (0.64), bodyLarge goes from 20/26 sp to 12.8/16.64 sp.
 */
private fun Typography.scaledTypography(mult: Float): Typography = copy(
    displayLarge = displayLarge.copy(
        fontSize = scaleTextUnit(displayLarge.fontSize, mult),
        lineHeight = scaleTextUnit(displayLarge.lineHeight, mult),
    ),
    displayMedium = displayMedium.copy(
        fontSize = scaleTextUnit(displayMedium.fontSize, mult),
        lineHeight = scaleTextUnit(displayMedium.lineHeight, mult),
    ),
    displaySmall = displaySmall.copy(
        fontSize = scaleTextUnit(displaySmall.fontSize, mult),
        lineHeight = scaleTextUnit(displaySmall.lineHeight, mult),
    ),
    headlineLarge = headlineLarge.copy(
        fontSize = scaleTextUnit(headlineLarge.fontSize, mult),
        lineHeight = scaleTextUnit(headlineLarge.lineHeight, mult),
    ),
    headlineMedium = headlineMedium.copy(
        fontSize = scaleTextUnit(headlineMedium.fontSize, mult),
        lineHeight = scaleTextUnit(headlineMedium.lineHeight, mult),
    ),
    headlineSmall = headlineSmall.copy(
        fontSize = scaleTextUnit(headlineSmall.fontSize, mult),
        lineHeight = scaleTextUnit(headlineSmall.lineHeight, mult),
    ),
    titleLarge = titleLarge.copy(
        fontSize = scaleTextUnit(titleLarge.fontSize, mult),
        lineHeight = scaleTextUnit(titleLarge.lineHeight, mult),
    ),
    titleMedium = titleMedium.copy(
        fontSize = scaleTextUnit(titleMedium.fontSize, mult),
        lineHeight = scaleTextUnit(titleMedium.lineHeight, mult),
    ),
    titleSmall = titleSmall.copy(
        fontSize = scaleTextUnit(titleSmall.fontSize, mult),
        lineHeight = scaleTextUnit(titleSmall.lineHeight, mult),
    ),
    bodyLarge = bodyLarge.copy(
        fontSize = scaleTextUnit(bodyLarge.fontSize, mult),
        lineHeight = scaleTextUnit(bodyLarge.lineHeight, mult),
    ),
    bodyMedium = bodyMedium.copy(
        fontSize = scaleTextUnit(bodyMedium.fontSize, mult),
        lineHeight = scaleTextUnit(bodyMedium.lineHeight, mult),
    ),
    bodySmall = bodySmall.copy(
        fontSize = scaleTextUnit(bodySmall.fontSize, mult),
        lineHeight = scaleTextUnit(bodySmall.lineHeight, mult),
    ),
    labelLarge = labelLarge.copy(
        fontSize = scaleTextUnit(labelLarge.fontSize, mult),
        lineHeight = scaleTextUnit(labelLarge.lineHeight, mult),
    ),
    labelMedium = labelMedium.copy(
        fontSize = scaleTextUnit(labelMedium.fontSize, mult),
        lineHeight = scaleTextUnit(labelMedium.lineHeight, mult),
    ),
    labelSmall = labelSmall.copy(
        fontSize = scaleTextUnit(labelSmall.fontSize, mult),
        lineHeight = scaleTextUnit(labelSmall.lineHeight, mult),
    ),
)

/**
 * With the default Large scale the multiplier is 1, so the typography keeps the base sizes and
 * only gains the outline. The typography is derived purely from textScale and is rebuilt whenever
 * this function recomposes.
 */
@Composable
fun BodleTvTheme(
    textScale: TvTextScale = TvTextScale.Large,
    content: @Composable () -> Unit,
) {
    // MaterialTheme passes the colors and typography down to content through composition locals.
    // Material components and MaterialTheme.typography inside content read these values instead of
    // the library defaults.
    MaterialTheme(
        colorScheme = TvDarkColors,
        typography = TvTypographyLarge.scaledTypography(textScale.multiplier).outlinedTypography(),
        content = content,
    )
}
