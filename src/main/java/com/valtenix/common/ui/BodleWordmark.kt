/*
 * Draws the brand wordmark: bold text stacked over a rounded gradient bar, with an optional
 * highlight band. BodleWordmark picks the text size and bar dimensions from the size enum, then
 * passes width, height, alpha and glare position down to BodleGreenAccentLine. One alpha fades the
 * text, bar and glare together; nothing here moves glareProgress, so the caller supplies each
 * position.
 */
package com.valtenix.common.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valtenix.common.theme.BodleColors

/**
 * Bodle brand lockup: bold, letter-spaced "Bodle" text
 * above a green accent stroke.
 */
@Composable
fun BodleWordmark(
    modifier: Modifier = Modifier,
    size: BodleWordmarkSize = BodleWordmarkSize.Large,
    alpha: Float = 1f,
    glareProgress: Float? = null
) {
    // Only Large and Medium are handled, so a new size must be added to all three mappings.
    val textSize = when (size) {
        BodleWordmarkSize.Large -> 56.sp
        BodleWordmarkSize.Medium -> 40.sp
    }
    val lineWidth = when (size) {
        BodleWordmarkSize.Large -> 220.dp
        BodleWordmarkSize.Medium -> 160.dp
    }
    val lineHeight = when (size) {
        BodleWordmarkSize.Large -> 4.dp
        BodleWordmarkSize.Medium -> 3.dp
    }
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // copy replaces the color's own alpha rather than multiplying it.
        Text(
            text = "Bodle",
            color = BodleColors.Text.copy(alpha = alpha),
            fontSize = textSize,
            fontWeight = FontWeight.Bold,
            letterSpacing = 1.5.sp
        )
        // The explicit height modifier sizes the canvas, while the caller's modifier goes only to
        // the Column.
        BodleGreenAccentLine(
            width = lineWidth,
            height = lineHeight,
            modifier = Modifier.height(lineHeight),
            alpha = alpha,
            glareProgress = glareProgress
        )
    }
}

@Composable
fun BodleGreenAccentLine(
    width: Dp,
    height: Dp,
    modifier: Modifier = Modifier,
    alpha: Float = 1f,
    /** 0f..1f — position of a glare band sweeping left-to-right. */
    glareProgress: Float? = null
) {
    val green = BodleColors.Green
    val greenDim = BodleColors.GreenDim
    val greenLight = Color(0xFF6EE7A0)
    Canvas(modifier = modifier.width(width)) {
        // Height comes from the parameter and width from the measured canvas; a corner radius of
        // h/2 gives fully rounded ends.
        val h = height.toPx()
        val w = size.width
        // Base: gradient from dim green through green to light green
        drawRoundRect(
            brush = Brush.horizontalGradient(
                colors = listOf(
                    greenDim.copy(alpha = alpha),
                    green.copy(alpha = alpha),
                    greenLight.copy(alpha = alpha)
                )
            ),
            topLeft = Offset.Zero,
            size = androidx.compose.ui.geometry.Size(w, h),
            cornerRadius = androidx.compose.ui.geometry.CornerRadius(h / 2f, h / 2f)
        )
        if (glareProgress != null) {
            // The band is 35% of the bar. x runs from -bandW at progress 0 (off the left end) to w
            // at 1 (past the right end). With w=100 and progress 0.5, bandW=35 and x=32.5, so the
            // band covers 32.5..67.5. Progress values outside 0..1 are not clamped.
            val bandW = w * 0.35f
            val x = (w + bandW) * glareProgress - bandW
            // Only the rectangle's left edge is clamped to 0. The gradient keeps the unclamped x,
            // so the shading enters smoothly at the left end instead of jumping.
            drawRoundRect(
                brush = Brush.horizontalGradient(
                    colors = listOf(
                        Color.Transparent,
                        Color.White.copy(alpha = alpha * 0.55f),
                        Color.Transparent
                    ),
                    startX = x,
                    endX = x + bandW
                ),
                topLeft = Offset(x.coerceAtLeast(0f), 0f),
                size = androidx.compose.ui.geometry.Size(bandW.coerceAtMost(w), h),
                cornerRadius = androidx.compose.ui.geometry.CornerRadius(h / 2f, h / 2f)
            )
        }
    }
}
