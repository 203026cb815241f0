package com.valtenix.tv.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap

import com.valtenix.common.data.StoredEpgReminder
import com.valtenix.common.viewmodel.PlaybackKind
import com.valtenix.shared.model.PortalAccount
import com.valtenix.shared.model.XtreamCategory
import com.valtenix.shared.model.XtreamEpgListing
import com.valtenix.shared.model.XtreamLiveStream

import kotlinx.coroutines.Job

/**
 * Plain state holder for the TV Live screen. Every field is backed by Compose
 * snapshot state, so reads from composables recompose on change.
 */
class TvLiveScreenController {
    // --- Catalog/channel state ---
    var categories by mutableStateOf<List<XtreamCategory>>(emptyList())
    var allChannels by mutableStateOf<List<XtreamLiveStream>>(emptyList())
    var catalogLoading by mutableStateOf(true)
    var catalogError by mutableStateOf<String?>(null)
    var selectedCategory by mutableStateOf<String?>(null)
    var selectedChannel by mutableStateOf<XtreamLiveStream?>(null)
    var defaultGroupAutoApplied by mutableStateOf(false)
    var adultUnlockedForSession by mutableStateOf(false)
    var pendingAdultChannel by mutableStateOf<XtreamLiveStream?>(null)
    var adultPinInput by mutableStateOf("")
    var adultPinError by mutableStateOf<String?>(null)

    // --- EPG state ---
    val epgListingsByChannel: SnapshotStateMap<Int, List<XtreamEpgListing>> = mutableStateMapOf()
    /**
     * Captured once at construction; it only advances when a caller assigns a new time.
     */
    var nowMs by mutableLongStateOf(System.currentTimeMillis())

    // --- Immersive long-OK hold ---
    var okHoldStartMs by mutableLongStateOf(0L)
    var okHoldMenuTriggered by mutableStateOf(false)
    var okHoldJob by mutableStateOf<Job?>(null)
    var swallowOkUntilRelease by mutableStateOf(false)

    // --- Top-level TV focus model + column list state ---
    var mainCol by mutableStateOf(MainCol.Ch)
    var portalFocusIdx by mutableIntStateOf(0)
    var catFocusIdx by mutableIntStateOf(0)
    var chIdx by mutableIntStateOf(0)
    /**
     * List states are created once per controller, so scroll positions survive recomposition for
     * as long as the controller does.
     */
    val portalListState = LazyListState()
    var overlayVisible by mutableStateOf(true)

    // --- Quick infobar + bottom sheets + EPG guide ---
    var liveInfobarVisible by mutableStateOf(false)
    var liveInfobarStamp by mutableIntStateOf(0)
    // Recent-channel quick-switch overlay state.
    var recentLiveChannelIds by mutableStateOf<List<Int>>(emptyList())
    var recentChannelsOverlayOpen by mutableStateOf(false)
    var recentChannelsSelectedIdx by mutableIntStateOf(0)
    var quickOpen by mutableStateOf(false)
    var quickIdx by mutableIntStateOf(0)
    var technicalInfoOpen by mutableStateOf(false)
    var epgGuideOpen by mutableStateOf(false)
    var epgGuideRowIdx by mutableIntStateOf(0)
    var epgGuideProgIdx by mutableIntStateOf(0)
    var epgGuideSavedToast by mutableStateOf<String?>(null)
    /**
     * Plain set, not snapshot state: membership changes never recompose, and it is cleared by
     * resetSessionScopedState.
     */
    val epgGuideDeepFetchedChannelIds = mutableSetOf<Int>()

    // --- EPG reminder dialog ---
    var epgReminderDialog by mutableStateOf<StoredEpgReminder?>(null)
    var epgReminderTuneSelected by mutableStateOf(true)
    /**
     * Plain set of reminder keys; it is never cleared in this class, so a key added here stays for
     * the controller's lifetime.
     */
    val firedEpgReminderKeys = mutableSetOf<String>()

    // --- Timeshift / catch-up chain ---
    var resumeLiveAfterCatchup by mutableStateOf(false)
    var catchupChainChannel by mutableStateOf<XtreamLiveStream?>(null)
    var catchupChainListingsChronoAsc by mutableStateOf<List<XtreamEpgListing>>(emptyList())
    var catchupChainCurrentListing by mutableStateOf<XtreamEpgListing?>(null)
    var lastLiveCatchupPrefetchToken by mutableStateOf<String?>(null)
    var tsOpen by mutableStateOf(false)
    var tsCol by mutableStateOf(TsCol.Dates)
    var tsChannel by mutableStateOf<XtreamLiveStream?>(null)
    var tsListings by mutableStateOf<List<XtreamEpgListing>>(emptyList())
    var tsDates by mutableStateOf<List<String>>(emptyList())
    var tsDateIdx by mutableIntStateOf(0)
    var tsProgIdx by mutableIntStateOf(0)
    var tsLoading by mutableStateOf(false)
    var tsError by mutableStateOf<String?>(null)
    var timeshiftTodayAnchorSig by mutableStateOf<String?>(null)
    val tsDatesListState = LazyListState()
    val tsProgListState = LazyListState()

    // --- Column list states ---
    val catListState = LazyListState()
    val chListState = LazyListState()

    // --- Scroll state ---
    var isChListScrolling by mutableStateOf(false)

    // --- Playback resume / startup state ---
    var prevPlaybackKind by mutableStateOf<PlaybackKind?>(null)
    var pendingResumeLiveStreamId by mutableStateOf<Int?>(null)
    var startupLivePlaybackApplied by mutableStateOf(false)
    var catchupExitPromptVisible by mutableStateOf(false)
    var pendingTimeshiftFocusListing by mutableStateOf<XtreamEpgListing?>(null)
    var pendingTimeshiftFocusStartUnix by mutableStateOf<Long?>(null)

    /**
     * Signature of a timeshift position: programme [idx] on the day [dayKey]. The actions record it
     * when the browser lands on today by itself; the today anchor keys its own once-per-date
     * signature on the date index, so this one never stops the anchor.
     */
    fun timeshiftUiSig(dayKey: String, idx: Int): String = "$dayKey#$idx"

    /**
     * Cancels any pending long-OK hold job and clears the hold / swallow-OK tracking.
     */
    fun clearImmersiveOkHold() {
        // Cancel before clearing the fields so a hold job already in flight cannot act after the
        // reset.
        okHoldJob?.cancel()
        okHoldJob = null
        okHoldStartMs = 0L
        okHoldMenuTriggered = false
        // Also drops the swallow flag, so the next OK press is handled normally even if no release
        // was seen.
        swallowOkUntilRelease = false
    }

    /**
     * Moves the portal column focus onto the active portal, or to the first
     * entry when the active portal is not in [portals].
     */
    fun resetPortalFocus(activePortalId: String?, portals: List<PortalAccount>) {
        // indexOfFirst returns -1 for a null or unknown id or an empty list; clamping turns that
        // into 0. With an empty list the index therefore points at no entry.
        portalFocusIdx = portals.indexOfFirst { it.id == activePortalId }.coerceAtLeast(0)
    }

    /**
     * Resets the flags and sets that only live for one portal session:
     * default-group auto-apply, adult-PIN unlock and the EPG guide deep-fetch dedupe.
     */
    fun resetSessionScopedState() {
        defaultGroupAutoApplied = false
        adultUnlockedForSession = false
        // This set is a plain Kotlin set, not snapshot state, so clearing it triggers no
        // recomposition.
        epgGuideDeepFetchedChannelIds.clear()
    }

    /**
     * Evicts EPG entries for channels not in [keepIds] (the selected channel is always kept)
     * until the map holds at most [maxEntries] entries, with a floor of 8.
     */
    fun pruneEpgListings(keepIds: Collection<Int>, maxEntries: Int) {
        // Values below 8 are raised to 8, so a caller passing 0 or a negative cap still keeps up
        // to eight channels' listings instead of clearing the map.
        val cap = maxEntries.coerceAtLeast(8)
        // Nothing is evicted while the map is within the cap; the cost of building the keep set is
        // only paid once the map has grown past it.
        if (epgListingsByChannel.size <= cap) return
        val keep = keepIds.toHashSet()
        // The selected channel is added even when the caller leaves it out of keepIds, so the
        // listings on screen are never evicted.
        selectedChannel?.let { keep.add(it.stream_id) }
        // Snapshot the keys into a list first, because removing from the live map while iterating
        // its key view would fail. Eviction follows the map's key order, not recency.
        val victims = epgListingsByChannel.keys.toList().filter { it !in keep }
        for (id in victims) {
            // Stops as soon as the size reaches the cap. If kept ids make up most of the map,
            // every victim is removed and the map can stay above the cap.
            if (epgListingsByChannel.size <= cap) break
            epgListingsByChannel.remove(id)
        }
    }
}
