/*
 * Maps the palette onto a Material 3 dark color scheme and wraps content in MaterialTheme, so
 * Material components below it pick up these colors.
 */
package com.valtenix.common.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Built once when the file loads; secondary, surfaceVariant and outline all share the border
 * color.
 */
private val DarkColors = darkColorScheme(
    primary = BodleColors.Green,
    onPrimary = BodleColors.OnGreen,
    secondary = BodleColors.Border,
    onSecondary = BodleColors.Text,
    background = BodleColors.BgDeep,
    onBackground = BodleColors.Text,
    surface = BodleColors.BgSurface,
    onSurface = BodleColors.Text,
    surfaceVariant = BodleColors.Border,
    onSurfaceVariant = BodleColors.TextMuted,
    error = BodleColors.Error,
    onError = Color.White,
    outline = BodleColors.Border,
)

/**
 * Exposed for focus outlines and holds the same value as the green primary.
 */
val FocusOutlineColor: Color = BodleColors.FocusRing

@Composable
fun BodleTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = DarkColors,
        content = content
    )
}
