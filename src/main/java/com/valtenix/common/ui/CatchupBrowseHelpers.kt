/*
 * Compares EPG listings, builds and parses per-programme catch-up progress keys scoped to the
 * session's portal, formats resume positions, and starts catch-up playback. startCatchupProgramme
 * picks a preferred trial label and resolves candidate playback trials on the IO dispatcher. It
 * then switches to Main to hand them to PlaybackViewModel. A fresh start first releases the portal
 * stream and clears any prefetch; a chain advance keeps both so a matching prefetch can be reused.
 * Keys written by catchupProgressKey are the ones parseCatchupProgressKey reads back.
 */
package com.valtenix.common.ui

import android.util.Log
import com.valtenix.common.BuildConfig
import com.valtenix.common.data.UserPreferencesRepository
import com.valtenix.common.viewmodel.PlaybackKind
import com.valtenix.common.viewmodel.PlaybackViewModel
import com.valtenix.shared.model.UserSession
import com.valtenix.shared.model.XtreamEpgListing
import com.valtenix.shared.model.XtreamLiveStream
import com.valtenix.shared.network.CatchupPlaybackTrial
import com.valtenix.shared.network.applyCatchupTrialPreference
import com.valtenix.shared.network.catchupExtendedPlaybackTrialsWithStartIndex
import com.valtenix.shared.network.catchupPlaybackTrialsWithStartIndex
import com.valtenix.shared.network.catchupPortalScope
import com.valtenix.shared.network.streamAuthCredentials
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Start times are compared after conversion through epgListingUnixSeconds rather than as raw
 * strings, and the ids must also be equal.
 */
internal fun listingSame(a: XtreamEpgListing, b: XtreamEpgListing): Boolean =
    a.id == b.id && epgListingUnixSeconds(a.start_timestamp) == epgListingUnixSeconds(b.start_timestamp)

/**
 * The key has the shape catchup.<scope>.<channelId>.<startUnix>, so channel 12 starting at 3600
 * gives "catchup.<scope>.12.3600".
 */
internal fun catchupProgressKey(
    session: UserSession,
    channelId: Int,
    programmeStartUnix: Long,
): String = "catchup.${catchupPortalScope(session)}.$channelId.$programmeStartUnix"

internal fun parseCatchupProgressKey(
    rawKey: String,
    session: UserSession,
): Pair<Int, Long>? {
    // The greedy scope group lets the scope itself contain dots; only the last two all-digit
    // segments become the channel and start.
    val m = Regex("^catchup\\.(.*)\\.(\\d+)\\.(\\d+)$").matchEntire(rawKey) ?: return null
    // A key written under another portal scope yields null, so progress from other portals is
    // skipped.
    if (m.groupValues[1] != catchupPortalScope(session)) return null
    // A digit run too large for Int gives null here instead of throwing.
    val channelId = m.groupValues[2].toIntOrNull() ?: return null
    val startUnix = m.groupValues[3].toLongOrNull() ?: return null
    return channelId to startUnix
}

/**
 * Unlike parseCatchupProgressKey, the scope is not checked, but it must be non-empty.
 */
internal fun parseCatchupProgressKeyIds(rawKey: String): Pair<Int, Long>? {
    val m = Regex("^catchup\\..+\\.(\\d+)\\.(\\d+)$").matchEntire(rawKey) ?: return null
    val channelId = m.groupValues[1].toIntOrNull() ?: return null
    val startUnix = m.groupValues[2].toLongOrNull() ?: return null
    return channelId to startUnix
}

/**
 * Sub-second remainders are dropped and hours appear only when non-zero: 3725000 ms gives 3725 s,
 * so "1:02:05", while 65000 ms gives "1:05".
 */
internal fun formatResumeTime(ms: Long): String {
    val totalSec = ms / 1000
    val h = totalSec / 3600
    val m = (totalSec % 3600) / 60
    val s = totalSec % 60
    return if (h > 0) "%d:%02d:%02d".format(h, m, s) else "%d:%02d".format(m, s)
}

/** Resolves archive URL(s) and starts catch-up playback on a channel. */
internal suspend fun startCatchupProgramme(
    session: UserSession,
    channel: XtreamLiveStream,
    listing: XtreamEpgListing,
    playbackViewModel: PlaybackViewModel,
    startPositionMs: Long,
    progressStorageKey: String,
    onListingSelected: () -> Unit,
    immersiveShellFullscreen: Boolean = true,
    prefs: UserPreferencesRepository? = null,
    preferredCatchupTrialLabel: String? = null,
    /** Advancing to the next programme: keeps the portal stream and reuses a matching prefetch. */
    chainAdvance: Boolean = false,
) {
    // On a chain advance the portal stream and prefetch stay intact so
    // takeCatchupPrefetchIfMatches below can still consume the prefetch.
    if (chainAdvance) {
        if (BuildConfig.DEBUG) {
            Log.d(
                "CatchupPlayback",
                "Chain advance to \"${decodeEpgText(listing.title)}\" ch=${channel.stream_id} (no portal release)",
            )
        }
    } else {
        playbackViewModel.releasePortalStreamBeforeCatchup()
        playbackViewModel.clearCatchupPrefetch()
    }
    val (authUser, authPass) = streamAuthCredentials(session)
    // The label comes from the explicit argument, else the view model's current label, else the
    // label stored for this portal scope (read on IO); it stays null if none exist.
    val preferred = preferredCatchupTrialLabel
        ?: playbackViewModel.currentCatchupTrialLabel()
        ?: prefs?.let { withContext(Dispatchers.IO) { it.getCatchupTrialLabel(catchupPortalScope(session)) } }
    val progStart = epgListingUnixSeconds(listing.start_timestamp)
    val progStop = epgListingUnixSeconds(listing.stop_timestamp)
    // A chain advance uses the prefetched trials when one is non-empty for this key, reordered by
    // preference, or else per-programme trials, and it never has fallbacks. A fresh start uses
    // trials built from the start time only as primary and keeps per-programme trials as
    // fallbackTrials.
    val (trials, startIndex, fallbackTrials) = withContext(Dispatchers.IO) {
        if (chainAdvance) {
            val cached = playbackViewModel.takeCatchupPrefetchIfMatches(progressStorageKey)
            val (t, s) = if (!cached.isNullOrEmpty()) {
                applyCatchupTrialPreference(cached, preferred)
            } else {
                catchupPlaybackTrialsWithStartIndex(
                    session.portalUrl,
                    authUser,
                    authPass,
                    channel.stream_id,
                    progStart,
                    progStop,
                    session.serverInfo,
                    preferredTrialLabel = preferred,
                )
            }
            Triple(t, s, emptyList<CatchupPlaybackTrial>())
        } else {
            val (ext, extIdx) = catchupExtendedPlaybackTrialsWithStartIndex(
                session.portalUrl,
                authUser,
                authPass,
                channel.stream_id,
                progStart,
                session.serverInfo,
                preferredTrialLabel = preferred,
            )
            val perProg = catchupPlaybackTrialsWithStartIndex(
                session.portalUrl,
                authUser,
                authPass,
                channel.stream_id,
                progStart,
                progStop,
                session.serverInfo,
                preferredTrialLabel = preferred,
            ).first
            Triple(ext, extIdx, perProg)
        }
    }
    // A blank decoded title falls back to "Programme".
    val title = decodeEpgText(listing.title).ifBlank { "Programme" }
    val epgProgrammeDurationMs = epgProgrammeDurationMs(listing)
    val epgLine = formatArchiveTimeRange(
        listing.start_timestamp,
        listing.stop_timestamp,
        offsetMinutes = 0,
    )
    withContext(Dispatchers.Main) {
        onListingSelected()
        // The chain path applies only while the current playback is already catch-up; otherwise a
        // chain advance falls through to a full start below.
        if (chainAdvance && playbackViewModel.state.value.kind == PlaybackKind.Catchup) {
            when {
                // A virtual advance within the current stream is tried first and uses no trials;
                // if it is not possible and no trials exist, nothing is played.
                playbackViewModel.canAdvanceCatchupVirtually(progStart) -> {
                    playbackViewModel.advanceCatchupVirtualProgramme(
                        title = title,
                        programmeDurationMs = epgProgrammeDurationMs,
                        epgLine = epgLine,
                        progressStorageKey = progressStorageKey,
                        progrStartSec = progStart,
                        progrStopSec = progStop,
                    )
                }
                trials.isNotEmpty() -> {
                    playbackViewModel.advanceCatchupChainPlayback(
                        trials = trials,
                        startIndex = startIndex,
                        title = title,
                        programmeDurationMs = epgProgrammeDurationMs,
                        epgLine = epgLine,
                        virtualProgramProgressKey = progressStorageKey,
                    )
                }
            }
        } else if (trials.isNotEmpty()) {
            // When trials is empty no playback starts, even though onListingSelected has already
            // run.
            playbackViewModel.startCatchupPlayback(
                trials = trials,
                startIndex = startIndex,
                title = title,
                programmeDurationMs = epgProgrammeDurationMs,
                channelName = channel.name,
                channelLogoUrl = channel.stream_icon.trim(),
                epgLine = epgLine,
                startPositionMs = startPositionMs,
                progressStorageKey = progressStorageKey,
                immersiveShellFullscreen = immersiveShellFullscreen,
                fallbackTrials = fallbackTrials,
                chainFromPrevious = true,
                chainProgrammeStartUnix = progStart,
                virtualProgrammeStartUnix = progStart,
                epgBrowseStopUnix = progStop,
            )
        }
    }
}
