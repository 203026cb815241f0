package com.valtenix.tv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.media3.common.C
import com.valtenix.common.ui.epgListingUnixSeconds
import com.valtenix.shared.model.XtreamEpgListing
import com.valtenix.shared.model.XtreamLiveStream
import com.valtenix.tv.epg.dedupeEpgListingsPreferArchive
import com.valtenix.tv.epg.enrichEpgArchiveFlags

@Composable
fun SeekablePlaybackProgressBar(
    positionMs: Long,
    durationMs: Long,
    bufferedPositionMs: Long,
    modifier: Modifier = Modifier,
    height: Dp = 4.dp,
    playedColor: Color = ProgressTsStart,
    bufferedColor: Color = ProgressTsBuffered,
    trackColor: Color = InfobarProgressTrack,
    /** When taller than [height], the played segment is a thicker bar; [height] stays the unplayed track. */
    playedHeight: Dp = height + 4.dp,
    thumbSize: Dp = 10.dp,
    thumbColor: Color = playedColor,
) {
    // The bar is skipped entirely for live or not-yet-prepared media, where duration is TIME_UNSET
    // or zero, which also avoids dividing by zero below.
    val durationKnown = durationMs != C.TIME_UNSET && durationMs > 0L
    if (!durationKnown) return
    val dur = durationMs.toFloat()
    val playedFrac = (positionMs / dur).coerceIn(0f, 1f)
    // Buffered fraction is clamped up to the played fraction, so a buffered position behind
    // playback never draws shorter than the played segment.
    val bufFrac = (bufferedPositionMs / dur).coerceIn(playedFrac, 1f)
    val track = RoundedCornerShape(4.dp)
    // The row is as tall as the tallest layer, so a thicker played bar or the thumb is not
    // clipped.
    val rowH = maxOf(playedHeight, height, thumbSize)
    BoxWithConstraints(
        modifier = modifier
            .fillMaxWidth()
            .height(rowH),
        contentAlignment = Alignment.CenterStart,
    ) {
        Box(
            Modifier
                .fillMaxWidth()
                .height(height)
                .align(Alignment.CenterStart)
                .background(trackColor, track),
        )
        // The buffered layer is drawn only when it extends past the played segment, since
        // otherwise it would be fully hidden.
        if (bufFrac > playedFrac) {
            Box(
                Modifier
                    .fillMaxWidth(bufFrac)
                    .height(height)
                    .align(Alignment.CenterStart)
                    .background(bufferedColor, track),
            )
        }
        // Drawn after the track and buffered layers so it paints on top of them.
        Box(
            Modifier
                .fillMaxWidth(playedFrac)
                .height(playedHeight)
                .align(Alignment.CenterStart)
                .background(playedColor, track),
        )
        val thumbCenterPx = maxWidth * playedFrac
        // The thumb is centred on the played edge but clamped so it stays fully inside the track;
        // at 0% and 100% it sits flush with the ends instead of overhanging by half its size.
        val thumbStartPx = (thumbCenterPx - thumbSize / 2).coerceIn(0.dp, maxWidth - thumbSize)
        Box(
            Modifier
                .offset(x = thumbStartPx)
                .size(thumbSize)
                .align(Alignment.CenterStart)
                .background(thumbColor, CircleShape)
                .border(1.5.dp, Color.White, CircleShape),
        )
    }
}

private val InfobarProgressTrack = Color.White.copy(alpha = 0.22f)
private val ProgressTsStart = Color(0xFF1E88E5)
private val ProgressTsBuffered = Color.White.copy(alpha = 0.35f)

val EpgTimelineTileFill = Color(0xFF141E2E)
val EpgTimelineTileFillSelected = Color(0xFF1B3A5C)

fun filterForwardEpgWindow(
    listings: List<XtreamEpgListing>,
    channel: XtreamLiveStream,
    nowSec: Long = System.currentTimeMillis() / 1000L,
): List<XtreamEpgListing> {
    // Empty input returns early, before dedupe and enrichment run.
    if (listings.isEmpty()) return emptyList()
    val horizonSec = 24L * 60L * 60L
    val maxStart = horizonSec + nowSec
    return enrichEpgArchiveFlags(dedupeEpgListingsPreferArchive(listings), channel, nowSec)
        .filter { l ->
            val stop = epgListingUnixSeconds(l.stop_timestamp)
            val start = epgListingUnixSeconds(l.start_timestamp)
            // Keeps listings still running or upcoming that start within the next 24 hours; e.g.
            // with now at 1000, a show stopping at 1000 is dropped and one starting at 87400 is
            // kept.
            stop > nowSec && start <= maxStart
        }
}
