package com.valtenix.common.ui

import com.valtenix.common.viewmodel.PlaybackKind
import com.valtenix.common.viewmodel.PlaybackUiState
import com.valtenix.shared.model.XtreamEpgListing

/** Catch-up programme start owned by playback, falling back to the one encoded in the progress key. */
fun playbackOwnedCatchupStartUnix(playState: PlaybackUiState): Long? =
    playState.catchupProgrammeStartUnix
        ?: playState.catchupProgressKey?.let { parseCatchupProgressKeyIds(it) }?.second

/**
 * Finds the listing in [list] whose start matches the playback's catch-up start; otherwise falls back
 * to [pinnedListing] when its start matches.
 */
fun resolveCatchupListingForPlayback(
    list: List<XtreamEpgListing>,
    playState: PlaybackUiState,
    pinnedListing: XtreamEpgListing? = null
): XtreamEpgListing? {
    val startUnix = playbackOwnedCatchupStartUnix(playState) ?: return null
    // The loaded list wins over the pinned listing when both match the start.
    list.firstOrNull { epgListingUnixSeconds(it.start_timestamp) == startUnix }?.let { return it }
    pinnedListing?.takeIf { epgListingUnixSeconds(it.start_timestamp) == startUnix }?.let { return it }
    return null
}

fun epgProgrammeDurationMs(p: XtreamEpgListing): Long {
    val a = epgListingUnixSeconds(p.start_timestamp)
    val b = epgListingUnixSeconds(p.stop_timestamp)
    // A stop at or before start still yields 1000 ms, so callers never divide by or compare
    // against zero.
    return (b - a).coerceAtLeast(1L) * 1000L
}

fun isCatchupProgrammeWithinExtendedWindow(
    streamAnchorStartUnix: Long,
    streamWindowEndUnix: Long,
    nextProgrammeStartUnix: Long
): Boolean = nextProgrammeStartUnix in streamAnchorStartUnix until streamWindowEndUnix

/**
 * Index of [cur] inside [chronoAsc]: first by [listingSame], then by identical start and stop,
 * then by start alone; -1 when nothing matches.
 */
fun chronoIndexOfArchiveListing(chronoAsc: List<XtreamEpgListing>, cur: XtreamEpgListing): Int {
    val byId = chronoAsc.indexOfFirst { listingSame(it, cur) }
    if (byId >= 0) return byId
    val s = epgListingUnixSeconds(cur.start_timestamp)
    val e = epgListingUnixSeconds(cur.stop_timestamp)
    val byRange = chronoAsc.indexOfFirst {
        epgListingUnixSeconds(it.start_timestamp) == s && epgListingUnixSeconds(it.stop_timestamp) == e
    }
    if (byRange >= 0) return byRange
    // Start-only match is the loosest fallback, used when stop times differ between listings.
    return chronoAsc.indexOfFirst { epgListingUnixSeconds(it.start_timestamp) == s }
}

/**
 * When catch-up playback has reached the end of the current programme ([PlaybackUiState.playbackPositionMs]
 * within 500 ms of its length), returns the next playable listing from [nextPlayable]; otherwise null.
 */
fun catchupUiListingBehindPlayback(
    list: List<XtreamEpgListing>,
    playState: PlaybackUiState,
    pinnedListing: XtreamEpgListing?,
    nowSec: Long,
    archiveDays: Int,
    nextPlayable: (
        chrono: List<XtreamEpgListing>,
        current: XtreamEpgListing?,
        nowSec: Long,
        archiveDays: Int
    ) -> XtreamEpgListing?
): XtreamEpgListing? {
    // Chaining needs at least a current and a following listing.
    if (playState.kind != PlaybackKind.Catchup || list.size < 2) return null
    val cur = resolveCatchupListingForPlayback(list, playState, pinnedListing) ?: return null
    val progDur = epgProgrammeDurationMs(cur)
    if (progDur <= 0L) return null
    // Within 500 ms of the programme length counts as finished, e.g. a 3600 s programme ends at
    // 3599500 ms.
    if (playState.playbackPositionMs < progDur - 500L) return null
    val next = nextPlayable(list, cur, nowSec, archiveDays) ?: return null
    // Guards against the callback handing back the current programme, which would replay it.
    if (listingSame(next, cur)) return null
    return next
}
