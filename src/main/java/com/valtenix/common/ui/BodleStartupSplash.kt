/*
 * Draws a full-screen startup splash: a centered hero image on the marketing background, a muted
 * caption in the bottom-end corner, and a progress bar with status text near the bottom center.
 * The function keeps no state, so the caller moves the bar by recomposing it with new progress and
 * statusText values. The bar's width follows the measured screen width, and its fill follows
 * progress.
 */
package com.valtenix.common.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valtenix.common.R
import com.valtenix.tv.theme.BodleColors

/**
 * progress is read as a fraction of the bar, where 1 means full. Values outside the range are
 * clamped when the fill is drawn.
 */
@Composable
fun BodleStartupSplash(
    progress: Float = 0f,
    modifier: Modifier = Modifier,
    statusText: String = "Loading…",
) {
    // BoxWithConstraints provides maxWidth, which sizes the bar. Its children are stacked in
    // order, so later children draw over the image.
    BoxWithConstraints(
        modifier = modifier
            .fillMaxSize()
            .background(BodleColors.bgMarketing),
    ) {
        // ContentScale.Fit keeps the image's aspect ratio while it spans the full width. The null
        // contentDescription leaves it out of accessibility services.
        Image(
            painter = painterResource(R.drawable.bodle_startup_hero),
            contentDescription = null,
            modifier = Modifier
                .fillMaxWidth()
                .align(Alignment.Center),
            contentScale = ContentScale.Fit,
        )
        Text(
            text = "streamhub.example",
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .padding(end = 32.dp, bottom = 28.dp),
            color = BodleColors.textMuted,
            fontSize = 18.sp,
            fontWeight = FontWeight.Medium,
            letterSpacing = 0.5.sp,
        )
        // The bar is 72% of the available width, capped at 352dp. For example, 400dp gives 288dp,
        // and 1000dp gives 720dp, which is capped to 352dp.
        val barWidth = minOf(352.dp, maxWidth * 0.72f)
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 40.dp),
        ) {
            // The weighted spacer takes all spare height, which pushes the bar and status text to
            // the bottom.
            Spacer(Modifier.weight(1f))
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = 32.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // This is the dark, translucent track. Its clip also rounds the corners of the
                // fill drawn inside it.
                Box(
                    modifier = Modifier
                        .width(barWidth)
                        .height(5.dp)
                        .clip(RoundedCornerShape(5.dp))
                        .background(Color.Black.copy(alpha = 0.35f)),
                ) {
                    // The lower clamp keeps a sliver visible at the start. For example, progress 0
                    // gives 4% fill, and progress 1.5 gives 100%.
                    Box(
                        modifier = Modifier
                            .fillMaxHeight()
                            .fillMaxWidth(progress.coerceIn(0.04f, 1f))
                            .background(
                                brush = Brush.horizontalGradient(
                                    colors = listOf(
                                        BodleColors.greenDim,
                                        BodleColors.green,
                                    ),
                                ),
                            ),
                    )
                }
                // The status text sits 16dp below the bar, set by spacedBy.
                Text(
                    text = statusText,
                    color = BodleColors.green,
                    fontSize = 22.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
        }
    }
}
