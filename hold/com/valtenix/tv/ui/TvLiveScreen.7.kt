package com.valtenix.tv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.LinkOff
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.valtenix.common.ui.catchupProgressKey
import com.valtenix.common.ui.epgListingUnixSeconds
import com.valtenix.common.ui.listingIsCatchupPlayable
import com.valtenix.common.ui.listingSame
import com.valtenix.shared.model.UserSession
import com.valtenix.shared.model.XtreamEpgListing
import com.valtenix.shared.model.XtreamLiveStream
import com.valtenix.tv.theme.BodleColors

// This file holds part of the TV live screen: an unavailable-channel backdrop
// composable and helpers for finding timeshift and catch-up listings.
private val GlassEdge = Color(0xFFFFFFFF).copy(alpha = 0.22f)

@Composable
fun UnavailableChannelBackdrop(
    message: String,
    modifier: Modifier = Modifier,
) {
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(
                Brush.verticalGradient(
                    listOf(
                        Color(0xFF08121E),
                        Color(0xFF101C2B),
                        Color(0xFF1A1116),
                    ),
                ),
            ),
        contentAlignment = Alignment.Center,
    ) {
        // The translucent panel and thin light border sit over the gradient so the message stays
        // readable on the dark backdrop.
        Surface(
            modifier = Modifier.padding(horizontal = 36.dp, vertical = 20.dp),
            shape = RoundedCornerShape(18.dp),
            color = Color(0x66304358),
            border = BorderStroke(1.5.dp, GlassEdge),
        ) {
            Column(
                modifier = Modifier.padding(horizontal = 24.dp, vertical = 20.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Icon(
                    imageVector = Icons.Outlined.LinkOff,
                    contentDescription = null,
                    modifier = Modifier.size(56.dp),
                    tint = BodleColors.greenHover,
                )
                Text(
                    text = message,
                    color = BodleColors.text,
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.titleMedium,
                )
            }
        }
    }
}

/**
 * Both conditions are required: the archive flag must be exactly 1 and a positive archive duration
 * must be set.
 */
fun hasTimeshift(ch: XtreamLiveStream): Boolean = ch.tv_archive == 1 && ch.tv_archive_duration > 0

fun epgProgrammeDurationMs(p: XtreamEpgListing): Long {
    val a = epgListingUnixSeconds(p.start_timestamp)
    val b = epgListingUnixSeconds(p.stop_timestamp)
    // The duration is clamped to at least one second so that a stop at or before the start never
    // yields zero or a negative length. For example, start 1000 and stop 1000 give 1000 ms, and
    // start 1000 and stop 4600 give 3600000 ms.
    return (b - a).coerceAtLeast(1L) * 1000L
}

fun catchupStorageKey(session: UserSession, channelId: Int, startUnix: Long): String =
    catchupProgressKey(session, channelId, startUnix)

private fun chronoIndexOfTimeshiftListing(
    chronoAsc: List<XtreamEpgListing>,
    cur: XtreamEpgListing,
): Int {
    // Matching tries the strictest test first: same listing, then identical start and stop
    // seconds, then start second alone. The later steps still find the programme when the feed
    // gives it a different identity.
    val byId = chronoAsc.indexOfFirst { it.listingSame(cur) }
    if (byId >= 0) return byId
    val s = epgListingUnixSeconds(cur.start_timestamp)
    val e = epgListingUnixSeconds(cur.stop_timestamp)
    val byRange =
        chronoAsc.indexOfFirst {
            epgListingUnixSeconds(it.start_timestamp) == s &&
                epgListingUnixSeconds(it.stop_timestamp) == e
        }
    if (byRange >= 0) return byRange
    return chronoAsc.indexOfFirst { epgListingUnixSeconds(it.start_timestamp) == s }
}

/**
 * Assumes list is sorted by ascending start time. Returns the first later listing that is catch-up
 * playable at nowSec and skips any that are not yet playable.
 */
fun nextTimeshiftChainPlayable(
    list: List<XtreamEpgListing>,
    cur: XtreamEpgListing,
    nowSec: Long,
): XtreamEpgListing? {
    val i = chronoIndexOfTimeshiftListing(list, cur)
    // Returns null when cur matches no listing or is already the last one, so a chain never wraps
    // around or restarts from the first listing.
    if (i < 0 || i >= list.lastIndex) return null
    for (j in i + 1..list.lastIndex) {
        val cand = list[j]
        if (listingIsCatchupPlayable(cand, nowSec)) return cand
    }
    return null
}
