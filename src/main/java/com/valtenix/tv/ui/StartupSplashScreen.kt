/*
 * Renders a full-screen startup splash that shows either a custom branding image or a built-in
 * marketing layout, with a shared progress bar and status line drawn on top. StartupSplashScreen
 * picks the layout from the branding state and wraps both layouts in the same modifier, which
 * takes focus and consumes key events. Each layout clamps the progress value, sizes the bar from
 * the available width and hands off to SplashStatusBlock. SplashStatusBlock stacks
 * SplashProgressBar above the status text. The bar fills in proportion to progress and, by
 * default, runs a shine that sweeps across it in an endless loop.
 */
package com.valtenix.tv.ui

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.res.painterResource

import coil.compose.AsyncImage

import com.valtenix.common.data.BrandingSplashState
import com.valtenix.tv.R
import com.valtenix.tv.i18n.LocalTvStrings
import com.valtenix.tv.theme.BodleColors

import java.io.File

/**
 * Full-screen startup splash.
 *
 * - Custom branding (cached file or remote URL): full-bleed branding image + progress bar + status text.
 * - No custom branding: marketing hero image + site label + green progress bar + status text.
 */
@Composable
fun StartupSplashScreen(
    progress: Float,
    modifier: Modifier = Modifier,
    statusText: String? = null,
    branding: BrandingSplashState? = null,
) {
    // The requester is remembered so the same instance survives recomposition. The Unit-keyed
    // effect asks for focus once, when the splash enters composition.
    val focusRequester = remember { FocusRequester() }
    LaunchedEffect(Unit) {
        // runCatching stops any exception thrown by the focus request from escaping the effect.
        runCatching { focusRequester.requestFocus() }
    }

    // A cached path counts only if it names an existing regular file with nonzero length, so a
    // missing or empty file falls through to the remote URL. The file is checked again on every
    // recomposition.
    val cachedPath = branding?.cachedFilePath?.takeIf { File(it).isFile && File(it).length() > 0L }
    val remoteUrl = branding?.remoteUrl
    // For example, a missing cache file and a remoteUrl of "   " give false, so the built-in
    // layout is shown.
    val hasCustomBranding = cachedPath != null || !remoteUrl.isNullOrBlank()

    // Takes focus and swallows every key event while the splash is shown.
    val inputGate = modifier
        .focusRequester(focusRequester)
        .focusable()
        .onKeyEvent { true }

    // Both branches receive the same inputGate, so keys are swallowed whichever layout is drawn.
    if (hasCustomBranding) {
        ProBrandingSplash(
            progress = progress,
            statusText = statusText,
            cachedPath = cachedPath,
            remoteUrl = remoteUrl,
            modifier = inputGate,
        )
    } else {
        BodleBrandedSplash(
            progress = progress,
            statusText = statusText,
            modifier = inputGate,
        )
    }
}

/**
 * Draws the branding image full-bleed and cropped, darkens the top of the screen and pins the
 * status block near the bottom, using a larger, extra-bold status font.
 */
@Composable
private fun ProBrandingSplash(
    progress: Float,
    statusText: String?,
    cachedPath: String?,
    remoteUrl: String?,
    modifier: Modifier = Modifier,
) {
    val strings = LocalTvStrings.current
    val progressGreen = BodleColors.green
    val progressGreenLight = BodleColors.greenHover
    // A null or blank status falls back to the localized "loading" string.
    val visibleStatus = statusText?.takeIf { it.isNotBlank() } ?: strings.t("loading")

    BoxWithConstraints(modifier.fillMaxSize()) {
        // The cached file takes precedence when both sources are present. If neither is usable, no
        // image is drawn and only the gradient and the status block appear.
        if (cachedPath != null) {
            AsyncImage(
                model = File(cachedPath),
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        } else if (!remoteUrl.isNullOrBlank()) {
            AsyncImage(
                model = remoteUrl,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        }

        // The gradient covers the top 32% of the height and fades from 62% black to transparent.
        Box(
            Modifier
                .fillMaxWidth()
                .fillMaxHeight(0.32f)
                .align(Alignment.TopCenter)
                .background(
                    Brush.verticalGradient(
                            listOf(
                                Color.Black.copy(alpha = 0.62f),
                                Color.Black.copy(alpha = 0.28f),
                                Color.Transparent,
                            ),
                        ),
                )
        )

        // The bar is 72% of the available width, capped at 352dp. A 400dp-wide screen gives 288dp,
        // and a 960dp screen gives 691dp, which is capped to 352dp.
        val barWidth = minOf(352.dp, maxWidth * 0.72f)

        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 40.dp),
        ) {
            // The weighted spacer takes all the free height, which pushes the status block to the
            // bottom of the column.
            Spacer(Modifier.weight(1f))
            // The lower bound of 0.04 keeps a sliver of fill visible at the start. For example, 0
            // becomes 0.04 and 1.5 becomes 1.
            SplashStatusBlock(
                progress = progress.coerceIn(0.04f, 1f),
                statusText = visibleStatus,
                barWidth = barWidth,
                green = progressGreen,
                greenLight = progressGreenLight,
                statusFontSize = 28.sp,
                statusWeight = FontWeight.ExtraBold,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = 32.dp),
            )
        }
    }
}

/**
 * Draws the built-in layout: a solid marketing background, the hero drawable scaled to fit the
 * width and centered, a site label in the bottom-right corner, and a smaller, semi-bold status
 * line.
 */
@Composable
private fun BodleBrandedSplash(
    progress: Float,
    statusText: String?,
    modifier: Modifier = Modifier,
) {
    val strings = LocalTvStrings.current
    val visibleStatus = statusText?.takeIf { it.isNotBlank() } ?: strings.t("loading")

    BoxWithConstraints(
        modifier
            .fillMaxSize()
            .background(BodleColors.bgMarketing),
    ) {
        Image(
            painter = painterResource(R.drawable.bodle_startup_hero),
            contentDescription = null,
            modifier = Modifier
                .fillMaxWidth()
                .align(Alignment.Center),
            contentScale = ContentScale.Fit,
        )

        // The label is a fixed literal and does not go through LocalTvStrings.
        Text(
            text = "splashbrand.example",
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .padding(end = 32.dp, bottom = 28.dp),
            color = BodleColors.textMuted,
            fontSize = 18.sp,
            fontWeight = FontWeight.Medium,
            letterSpacing = 0.5.sp,
        )

        val barWidth = minOf(352.dp, maxWidth * 0.72f)

        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 40.dp),
        ) {
            Spacer(Modifier.weight(1f))
            SplashStatusBlock(
                progress = progress.coerceIn(0.04f, 1f),
                statusText = visibleStatus,
                barWidth = barWidth,
                green = BodleColors.green,
                greenLight = BodleColors.greenHover,
                statusFontSize = 22.sp,
                statusWeight = FontWeight.SemiBold,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = 32.dp),
            )
        }
    }
}

/**
 * Centers the bar and the status text in a column with a 16dp gap. The text uses the same green as
 * the bar.
 */
@Composable
private fun SplashStatusBlock(
    progress: Float,
    statusText: String,
    barWidth: androidx.compose.ui.unit.Dp,
    green: Color,
    greenLight: Color,
    statusFontSize: androidx.compose.ui.unit.TextUnit,
    statusWeight: FontWeight,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        SplashProgressBar(
            progress = progress,
            barWidth = barWidth,
            green = green,
            greenLight = greenLight,
        )
        Text(
            text = statusText,
            color = green,
            fontSize = statusFontSize,
            fontWeight = statusWeight,
        )
    }
}

/**
 * Draws a 5dp-tall rounded track. Because the clip is applied to the track, the fill and the shine
 * cannot paint outside its rounded bounds.
 */
@Composable
private fun SplashProgressBar(
    progress: Float,
    barWidth: androidx.compose.ui.unit.Dp,
    green: Color,
    greenLight: Color,
    loopShine: Boolean = true,
    modifier: Modifier = Modifier,
) {
    Box(
        modifier
            .width(barWidth)
            .height(5.dp)
            .clip(RoundedCornerShape(5.dp))
            .background(Color.Black.copy(alpha = 0.35f)),
    ) {
        // The fill width is progress clamped again to 0..1, so values out of range cannot overflow
        // the track. The gradient runs from greenDim on the left to greenLight on the right.
        Box(
            Modifier
                .fillMaxHeight()
                .fillMaxWidth(progress.coerceIn(0f, 1f))
                .background(
                    Brush.horizontalGradient(
                        listOf(BodleColors.greenDim, green, greenLight),
                    ),
                ),
        )
        // Every caller in this file uses the default, so the shine always runs.
        if (loopShine) {
            val infinite = rememberInfiniteTransition(label = "splashShine")
            // shineX runs linearly from -0.4 to 1.4 every 1800ms and then restarts. For a 352dp
            // bar, the shine is 140.8dp wide and starts at an offset of -140.8dp, just off the
            // left edge. It has fully left the track once shineX reaches 1.0. The remaining 0.4 of
            // the 1.8 range gives about 400ms with no visible shine before the next sweep.
            val shineX by infinite.animateFloat(
                initialValue = -0.4f,
                targetValue = 1.4f,
                animationSpec = infiniteRepeatable(
                    animation = tween(durationMillis = 1800, easing = LinearEasing),
                    repeatMode = RepeatMode.Restart,
                ),
                label = "shineX",
            )
            // The offset is barWidth times shineX, and the track's clip hides whatever part of the
            // shine lies outside the bar.
            Box(
                Modifier
                    .fillMaxHeight()
                    .width(barWidth * 0.4f)
                    .offset(x = barWidth * shineX)
                    .background(
                        Brush.horizontalGradient(
                            listOf(
                                Color.Transparent,
                                Color.White.copy(alpha = 0.35f),
                                Color.Transparent,
                            ),
                        ),
                    ),
            )
        }
    }
}
