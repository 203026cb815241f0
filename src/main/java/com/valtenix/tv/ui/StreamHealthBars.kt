/*
 * Draws a signal-style indicator as a bottom-aligned row of barCount rounded rectangles with
 * linearly rising heights, colouring the first bars of them active and the rest inactive.
 */
package com.valtenix.tv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Small stream-health indicator drawn with Box rectangles (stacked increasing bars).
 */
@Composable
fun StreamHealthBars(
    bars: Int,
    modifier: Modifier = Modifier,
    barCount: Int = 5,
    activeColor: Color = Color.White,
    inactiveColor: Color = Color(0xFF64748B),
    barWidth: Dp = 4.dp,
    gap: Dp = 2.dp,
    minHeight: Dp = 5.dp,
    maxHeight: Dp = 14.dp,
) {
    // A negative count lights no bar and one above barCount lights all of them.
    val filled = bars.coerceIn(0, barCount)
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(gap),
        verticalAlignment = Alignment.Bottom,
    ) {
        for (i in 1..barCount) {
            // frac runs from 1/barCount to 1, so even the first bar exceeds minHeight; with the
            // defaults bar 1 is 5 + 9 × 0.2 = 6.8dp and bar 5 is 14dp.
            val frac = i / barCount.toFloat()
            val h = minHeight + (maxHeight - minHeight) * frac
            Box(
                Modifier
                    .width(barWidth)
                    .height(h)
                    .background(if (i <= filled) activeColor else inactiveColor, RoundedCornerShape(1.dp))
            )
        }
    }
}
