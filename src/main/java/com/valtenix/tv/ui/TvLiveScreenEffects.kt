/*
 * Runs the live TV screen's side effects from one composable, with top-level helpers that pick
 * which channels to hydrate and whether a channel still needs EPG fetching. Each LaunchedEffect
 * reacts to its keys by reading and writing fields of the shared controller `c`: focus, overlays,
 * timeshift indices, the clock, the channel list and the catch-up chain. EPG flows from panel
 * fetches into the service's epgCache, and hydrateEpgFromCache copies it into
 * `c.epgListingsByChannel`, which the infobar, guide and reminder effects read. Startup restore
 * waits for `startupReady` and a loaded catalog. EPG fetches first wait for live playback to
 * settle and need a positive parallel cap.
 */
package com.valtenix.tv.ui

import android.util.Log
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.media3.common.C
import kotlin.jvm.internal.Ref
import com.valtenix.common.data.AppSettings
import com.valtenix.common.data.StoredEpgReminder
import com.valtenix.common.data.UserPreferencesRepository
import com.valtenix.common.ui.archiveDayKey
import com.valtenix.common.ui.catchupProgressKey
import com.valtenix.common.ui.catchupUiListingBehindPlayback
import com.valtenix.common.ui.decodeEpgText
import com.valtenix.common.ui.epgListingUnixSeconds
import com.valtenix.common.ui.formatArchiveTimeRange
import com.valtenix.common.ui.listingSame
import com.valtenix.common.ui.pickShortEpgListing
import com.valtenix.common.ui.resolveCatchupListingForPlayback
import com.valtenix.common.viewmodel.PlaybackKind
import com.valtenix.common.viewmodel.PlaybackUiState
import com.valtenix.common.viewmodel.PlaybackViewModel
import com.valtenix.shared.model.PortalAccount
import com.valtenix.shared.model.UserSession
import com.valtenix.shared.model.XtreamCategory
import com.valtenix.shared.model.XtreamEpgListing
import com.valtenix.shared.model.XtreamLiveStream
import com.valtenix.shared.network.XtreamApiClient
import com.valtenix.shared.network.streamAuthCredentials
import com.valtenix.tv.TvEpgCache
import com.valtenix.tv.TvLiveCatalogCache
import com.valtenix.tv.catalog.TvCatalogService
import com.valtenix.tv.epg.epgStoreNeedsApiBackfill
import com.valtenix.tv.liveCatalogFingerprint
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield

private const val EPG_UI_LOG_TAG = "BodleEpg"

/**
 * Writes a debug-level line under the shared EPG tag.
 */
internal fun epgUiLog(message: String) {
 Log.d(EPG_UI_LOG_TAG, message)
}

/** Parallel get_short_epg workers from the service, or [fallback] when there is no service. */
internal fun epgParallelCap(catalogService: TvCatalogService?, fallback: Int = EPG_LIST_PREFETCH_PARALLEL): Int =
 catalogService?.epgPrefetchParallelism() ?: fallback

/** Live UI EPG window from the service, or [fallback] when there is no service. */
internal fun uiEpgWindow(catalogService: TvCatalogService?, fallback: Int = 96): Int =
 catalogService?.liveUiEpgWindow() ?: fallback

/** Runs [block] inside the service's panel HTTP budget; without a service it runs directly. */
internal suspend fun <T> withOptionalPanelHttpBudget(
 catalogService: TvCatalogService?,
 block: suspend () -> T,
): T =
 if (catalogService != null) {
  catalogService.withPanelHttpBudget(block)
 } else {
  block()
 }

/**
 * Maps a stored group to a selection. "favorites" becomes FAVORITES_GROUP_ID, and an id found
 * among the categories is kept. Null, "all" or a stale id gives null, which filterLiveChannels
 * treats as all channels. For example, a saved "12" with no category "12" left gives null.
 */
private fun resolveSavedLiveGroupCategory(
 savedGroup: String?,
 categories: List<XtreamCategory>,
): String? = when {
 savedGroup == "favorites" -> FAVORITES_GROUP_ID
 savedGroup != null && savedGroup != "all" && categories.any { it.category_id == savedGroup } -> savedGroup
 else -> null
}

/**
 * Keeps the input order. For a null category it returns the same list instance, unfiltered.
 */
private fun filterLiveChannels(
 allChannels: List<XtreamLiveStream>,
 selectedCategory: String?,
 favoriteIds: Set<Int>,
): List<XtreamLiveStream> = when {
 selectedCategory == FAVORITES_GROUP_ID -> allChannels.filter { it.stream_id in favoriteIds }
 selectedCategory != null -> allChannels.filter { it.category_id == selectedCategory }
 else -> allChannels
}

/**
 * Writes panel EPG to the cache (through the service when [notifyCache] is true, directly otherwise)
 * and mirrors it into the controller's per-channel listings.
 */
fun applyPortalEpgListings(
 catalogService: TvCatalogService?,
 session: UserSession,
 c: TvLiveScreenController,
 channelId: Int,
 listings: List<XtreamEpgListing>,
 notifyCache: Boolean = true,
) {
 // The fingerprint is only used by the direct-put branch, where it keys the cache entry.
 val fp = liveCatalogFingerprint(session)
 if (notifyCache) {
  // With no service, nothing is cached on either branch, but the controller is still updated
  // below.
  catalogService?.storeEpgListings(session, channelId, listings)
 } else {
  catalogService?.epgCache?.put(fp, channelId, listings, notify = false)
 }
 // Written whatever the cache outcome, so the UI shows the listings even without a service.
 c.epgListingsByChannel[channelId] = listings
}

/**
 * Loads stored EPG listings for [channelIds] (or every cached channel when empty, up to [limitNearby])
 * into the controller, keeping the in-memory cache in step, then prunes listings outside that set.
 */
suspend fun hydrateEpgFromCache(
 catalogService: TvCatalogService?,
 sessionCatalogKey: String,
 c: TvLiveScreenController,
 channelIds: Collection<Int> = emptyList(),
 limitNearby: Int = Int.MAX_VALUE,
) {
 // Without a service nothing is hydrated and nothing is pruned.
 val svc = catalogService ?: return
 // An empty request falls back to every channel in the cache snapshot for this key. take() then
 // caps the count in the collection's own order.
 val ids = (channelIds.ifEmpty { svc.epgCache.snapshot(sessionCatalogKey).keys }).take(limitNearby)
 for (id in ids) {
  // Stored listings may be richer than the in-memory ones; keep the richer set.
  val inMem = svc.epgCache.getFromMemory(sessionCatalogKey, id)
  val persistListings = svc.epgCache.getStored(sessionCatalogKey, id)
  // Picks the richer of the in-memory and stored lists. A null result skips the channel and leaves
  // its controller entry untouched.
  val listings = svc.epgCache.richerLiveBrowseListings(inMem, persistListings) ?: continue
  // Writes the stored list back into memory only when it beat the in-memory one, so the next
  // getFromMemory returns it. Unlike applyPortalEpgListings' default path, this put passes notify
  // = false.
  if (listings !== inMem && listings === persistListings) {
   svc.epgCache.put(sessionCatalogKey, id, listings, notify = false)
  }
  // Identity check: the map is not rewritten when it already holds this same list instance.
  if (c.epgListingsByChannel[id] !== listings) {
   c.epgListingsByChannel[id] = listings
  }
 }
 // The selected channel is always kept, even when it lies outside the hydrated ids.
 val keep = ids.toSet() + setOfNotNull(c.selectedChannel?.stream_id)
 // The entry limit is twice the UI window, with the window floored at 24. A window of 96 allows
 // 192 entries, and a window of 10 allows 48.
 c.pruneEpgListings(keep, maxEntries = svc.liveUiEpgWindow().coerceAtLeast(24) * 2)
}

/**
 * True when the channel still needs current-programme EPG work: the cache asks for a backfill and the
 * controller's listings do not already show a programme for now.
 */
internal fun channelNeedsCurrentEpgWork(
 catalogService: TvCatalogService?,
 sessionCatalogKey: String,
 c: TvLiveScreenController,
 channel: XtreamLiveStream,
): Boolean {
 val id = channel.stream_id
 val cache = catalogService?.epgCache
 // The cache saying no backfill is needed wins outright, whatever the controller holds.
 if (cache != null && !cache.needsCurrentProgrammeBackfill(sessionCatalogKey, id)) {
  return false
 }
 val uiListings = c.epgListingsByChannel[id] ?: emptyList()
 // A programme covering now in the UI listings means the current programme is already shown, so no
 // work is needed.
 if (uiListings.isNotEmpty()) {
  val nowSec = System.currentTimeMillis() / 1000
  if (pickShortEpgListing(uiListings, nowSec) != null) return false
 }
 // Without a cache, a channel with no current programme always needs work. Otherwise the cache
 // check is asked again, since it may have changed since the first call.
 return cache == null || cache.needsCurrentProgrammeBackfill(sessionCatalogKey, id)
}

/**
 * Same pattern as channelNeedsCurrentEpgWork. The UI listings only count as enough when they have
 * a programme on now and at least STAGE1_DEEP_STORE_MIN forward listings from now.
 */
private fun channelNeedsLiveBrowseDepthWork(
    catalogService: TvCatalogService?,
    sessionCatalogKey: String,
    c: TvLiveScreenController,
    channel: XtreamLiveStream,
): Boolean {
    val sid = channel.stream_id
    val cache = catalogService?.epgCache
    if (cache != null && !cache.needsLiveBrowseDepthBackfill(sessionCatalogKey, sid)) {
        return false
    }
    val ui = c.epgListingsByChannel[sid].orEmpty()
    if (ui.isNotEmpty()) {
        val now = System.currentTimeMillis() / 1000
        if (pickShortEpgListing(ui, now) != null &&
            guideForwardListings(ui, now).size >= STAGE1_DEEP_STORE_MIN
        ) {
            return false
        }
    }
    return cache == null || cache.needsLiveBrowseDepthBackfill(sessionCatalogKey, sid)
}

/**
 * A cache that still needs memory hydration or a stored backfill forces work. Empty UI listings
 * need work only when there is no cache at all. Otherwise epgStoreNeedsApiBackfill judges the UI
 * listings, given their size.
 */
internal suspend fun channelNeedsFullEpgWork(
    catalogService: TvCatalogService?,
    sessionCatalogKey: String,
    c: TvLiveScreenController,
    channel: XtreamLiveStream,
): Boolean {
    val sid = channel.stream_id
    val epgCache = catalogService?.epgCache
    if (epgCache != null) {
        if (epgCache.needsMemoryHydration(sessionCatalogKey, sid)) return true
        if (epgCache.needsBackfillStored(sessionCatalogKey, channel)) return true
    }
    val ui = c.epgListingsByChannel[sid].orEmpty()
    if (ui.isEmpty()) return epgCache == null
    return epgStoreNeedsApiBackfill(
        ui,
        channel,
        ui.size,
    )
}

/**
 * Returns up to `max` consecutive ids around the centre, shifting the window back when it hits the
 * end. For 200 channels and max 96: centre 5 gives indices 0..95, and centre 190 gives start 142,
 * end 200, shifted to 104..199. A list of 50 is returned whole.
 */
private fun nearbyChannelIds(filtered: List<XtreamLiveStream>, centerIdx: Int, max: Int = 96): List<Int> {
    if (filtered.isEmpty()) return emptyList()
    val cx = centerIdx.coerceIn(0, filtered.lastIndex)
    val half = (max / 2).coerceAtLeast(1)
    val start = (cx - half).coerceAtLeast(0)
    val end = (start + max).coerceAtMost(filtered.size)
    val adjStart = (end - max).coerceAtLeast(0)
    return filtered.subList(adjStart, end).map { it.stream_id }
}

/**
 * Pads the lazy list's visible index range on both sides and clamps it to `filtered`. Visible rows
 * 10..17 with padding 6 give 4..23. A stale layout whose first index is past the list yields an
 * empty range, so no ids.
 */
private fun visibleChannelIds(
    filtered: List<XtreamLiveStream>,
    listState: LazyListState,
    padding: Int = 6,
): List<Int> {
    val info = listState.layoutInfo.visibleItemsInfo
    if (info.isEmpty() || filtered.isEmpty()) return emptyList()
    val first = info.minOf { it.index }
    val last = info.maxOf { it.index }
    val start = (first - padding).coerceAtLeast(0)
    val end = (last + padding).coerceAtMost(filtered.lastIndex)
    return (start..end).map { filtered[it].stream_id }
}

/**
 * While the list is scrolling we hydrate the **visible rows + 6** on each side plus the selected channel.
 * Otherwise (or for [fullList]) a **96-row** window centered on [TvLiveScreenController.chIdx] is used.
 */
internal fun scrollAwareHydrateChannelIds(
    filtered: List<XtreamLiveStream>,
    c: TvLiveScreenController,
    fullList: Boolean,
    window: Int = 96,
): List<Int> =
    when {
        fullList -> nearbyChannelIds(filtered, c.chIdx, window)
        c.isChListScrolling -> {
            // The scrolling branch ignores `window`. It appends the selected channel and
            // de-duplicates, so the playing channel stays hydrated after it scrolls off screen.
            val vis = visibleChannelIds(filtered, c.chListState)
            (vis + listOfNotNull(c.selectedChannel?.stream_id))
                .distinct()
        }
        else -> nearbyChannelIds(filtered, c.chIdx, window)
    }

/**
 * Same gate as [channelNeedsLiveBrowseDepthWork], but also skips channels whose
 * live browse depth is already stored in the EPG cache.
 */
internal suspend fun channelNeedsLiveBrowseDepthWorkStored(
    catalogService: TvCatalogService?,
    sessionCatalogKey: String,
    c: TvLiveScreenController,
    channel: XtreamLiveStream,
): Boolean {
    // Fails fast on the unstored gate first. Without a service, a channel that passed that gate
    // always needs work.
    if (!channelNeedsLiveBrowseDepthWork(catalogService, sessionCatalogKey, c, channel)) return false
    val cache = catalogService?.epgCache ?: return true
    val sid = channel.stream_id
    return !cache.hasLiveBrowseDepthStored(sessionCatalogKey, sid)
}

// Side effects that keep live playback, the channel list, EPG hydration, catalog loading and
// catch-up chaining in step with the screen state.
@Composable fun TvLiveScreenEffects(
  c: TvLiveScreenController,
  actions: TvLiveScreenActions,
  session: UserSession,
  settings: AppSettings,
  prefs: UserPreferencesRepository,
  playbackViewModel: PlaybackViewModel,
  catalogCache: TvLiveCatalogCache,
  catalogService: TvCatalogService? = null,
  focusRequester: FocusRequester,
  playbackState: PlaybackUiState,
  favoriteIds: Set<Int>,
  epgReminders: List<StoredEpgReminder>,
  filtered: List<XtreamLiveStream>,
  filteredIdsKey: String,
  recentIdsKey: String,
  channelsWithEpg: List<XtreamLiveStream>,
  catCount: Int,
  tsProgramsForDay: List<XtreamEpgListing>,
  scope: CoroutineScope,
  showPortals: Boolean,
  activePortalId: String?,
  portals: List<PortalAccount>,
  liveQuickMenuPulse: Int,
  sessionCatalogKey: String,
  liveResumeNonce: Int = 0,
  startupReady: Boolean = true,
) {
  // Only used to hand the Android context to loadCatalogWithRetry.
  val context = LocalContext.current

  LaunchedEffect(liveQuickMenuPulse) {
    // Zero is the starting pulse and is ignored. Every later value opens the quick menu at its
    // first item.
    if (liveQuickMenuPulse == 0) return@LaunchedEffect
    c.quickIdx = 0
    c.quickOpen = true
    delay(32L)
    // runCatching absorbs the IllegalStateException requestFocus throws when the requester is not
    // attached to any node yet.
    runCatching { focusRequester.requestFocus() }
  }

  LaunchedEffect(c.quickOpen) {
    if (!c.quickOpen) return@LaunchedEffect
    delay(32L)
    runCatching { focusRequester.requestFocus() }
  }

  // Catch-up inside the shell's immersive overlay, when not fullscreen, forces the browse overlay
  // up and pulls focus to it.
  LaunchedEffect(playbackState.fullscreen, playbackState.useShellImmersiveOverlay, playbackState.kind) {
    val immersiveCatchupUi =
      playbackState.useShellImmersiveOverlay &&
        !playbackState.fullscreen &&
        playbackState.kind == PlaybackKind.Catchup
    if (!immersiveCatchupUi) return@LaunchedEffect
    c.overlayVisible = true
    delay(32L)
    runCatching { focusRequester.requestFocus() }
  }

  LaunchedEffect(playbackState.kind) {
    // Only the Catchup-to-Live transition re-shows the overlay. prevPlaybackKind is updated on
    // every run, so it always holds the last kind seen.
    if (c.prevPlaybackKind == PlaybackKind.Catchup && playbackState.kind == PlaybackKind.Live) {
      c.overlayVisible = true
      delay(32L)
      runCatching { focusRequester.requestFocus() }
    }
    c.prevPlaybackKind = playbackState.kind
  }

  LaunchedEffect(c.recentChannelsOverlayOpen) {
    if (!c.recentChannelsOverlayOpen) return@LaunchedEffect
    delay(32L)
    runCatching { focusRequester.requestFocus() }
  }

  // Derives infobar visibility from snapshot state. The key is null whenever any covering UI is
  // open, and it changes with the channel, playback kind or stamp. collectLatest therefore
  // re-shows the bar on every stamp bump. The playback state is read through its latest value, since
  // the screen may open while radio plays and the kind changes only after the flow has started.
  val latestPlaybackState = rememberUpdatedState(playbackState)
  // Keyed on the session only, so one flow lives across recompositions. snapshotFlow re-runs the
  // block when the state it reads changes, and drops emissions equal to the previous one.
  LaunchedEffect(sessionCatalogKey) {
    snapshotFlow {
      val playbackState = latestPlaybackState.value
      val ch = c.selectedChannel
      val liveOverlayUi = ch != null && (
        playbackState.kind == PlaybackKind.Live ||
          (playbackState.kind == PlaybackKind.Catchup && !playbackState.fullscreen)
      )
      // Null also covers radio and fullscreen catch-up, so no infobar key exists while they play.
      if (!liveOverlayUi) return@snapshotFlow null
      if (c.overlayVisible || c.quickOpen ||
        c.epgGuideOpen || c.epgReminderDialog != null
      ) {
        return@snapshotFlow null
      }
      val sid = c.selectedChannel?.stream_id ?: return@snapshotFlow null
      // Equal triples are not re-emitted. A close after an overlay was open still re-shows the
      // bar, because a null came in between. A stamp bump re-shows it without any other change.
      Triple(sid, playbackState.kind == PlaybackKind.Catchup, c.liveInfobarStamp)
    }.collectLatest { key ->
      // Shown for each new key and hidden again after a while; a new key restarts the wait.
      autoHideLiveInfobar(c, key)
    }
  }

  // Tracks programme boundaries for the selected live channel. Changing the kind or channel
  // restarts the loop with a fresh remembered key.
  LaunchedEffect(playbackState.kind, c.selectedChannel?.stream_id) {
    if (playbackState.kind != PlaybackKind.Live) return@LaunchedEffect
    val ch = c.selectedChannel ?: return@LaunchedEffect
    // Key of the programme on air at the last check; a change bumps the infobar stamp.
    var lastInfobarSchedKey: String? = null
    while (isActive) {
      // Programme changes are only sampled while nothing covers the video. The remembered key is
      // kept meanwhile, so a change that happened under an overlay bumps the stamp on the first
      // check after it closes.
      if (!c.overlayVisible && !c.quickOpen &&
        !c.epgGuideOpen && c.epgReminderDialog == null
      ) {
        val nowSec = System.currentTimeMillis() / 1000
        // The key is the listing's start in seconds joined to its id. It is null when no listing
        // covers now.
        val schedKey = c.epgListingsByChannel[ch.stream_id].orEmpty().let { list ->
          val cur = pickShortEpgListing(list, nowSec)
          if (cur != null) {
            "${epgListingUnixSeconds(cur.start_timestamp)}_${cur.id}"
          } else {
            null
          }
        }
        // The first key seen never bumps the stamp. A null key leaves the remembered one in place,
        // so a gap in the guide does not count as a change.
        if (lastInfobarSchedKey != null && schedKey != null && schedKey != lastInfobarSchedKey) {
          c.liveInfobarStamp += 1
        }
        if (schedKey != null) lastInfobarSchedKey = schedKey
      }
      val nowSec = System.currentTimeMillis() / 1000
      val list = c.epgListingsByChannel[ch.stream_id].orEmpty()
      val cur = pickShortEpgListing(list, nowSec)
      var delayMs = 1_000L
      if (cur != null) {
        // Sleeps until 50 ms past the current programme's stop when that is within a minute, else
        // polls each second. A stop 20 s away gives 20_050 ms. A stop 5 minutes away, or already
        // past, gives 1_000 ms. A stop at now gives 50 ms, raised to 250 by the clamp.
        val untilBoundaryMs = (epgListingUnixSeconds(cur.stop_timestamp) - nowSec) * 1_000L + 50L
        if (untilBoundaryMs in 1L until 60_001L) {
          delayMs = untilBoundaryMs
        }
      }
      delay(delayMs.coerceIn(250L, 60_000L))
    }
  }

  LaunchedEffect(c.tsDates.size, c.tsOpen) {
    if (!c.tsOpen || c.tsDates.isEmpty()) return@LaunchedEffect
    // Keeps the date index inside the list when the dates change while timeshift is open.
    c.tsDateIdx = c.tsDateIdx.coerceIn(0, c.tsDates.lastIndex)
  }

  LaunchedEffect(tsProgramsForDay.size, c.tsOpen) {
    if (!c.tsOpen) return@LaunchedEffect
    if (tsProgramsForDay.isEmpty()) {
      // An empty day resets the programme index to 0 rather than clamping, since 0..-1 is not a
      // valid range.
      c.tsProgIdx = 0
      return@LaunchedEffect
    }
    c.tsProgIdx = c.tsProgIdx.coerceIn(0, tsProgramsForDay.lastIndex)
  }

  // Anchors the programme column to the on-air programme once per (date index, day key). Leaving
  // today clears the signature, so coming back anchors again. A new day key after midnight also
  // re-anchors.
  LaunchedEffect(c.tsOpen, c.tsLoading, c.tsDateIdx, c.tsDates, tsProgramsForDay) {
    if (!c.tsOpen || c.tsLoading || c.tsDates.isEmpty()) return@LaunchedEffect
    val keyed = c.tsDates.getOrNull(c.tsDateIdx) ?: return@LaunchedEffect
    val todayKey = archiveDayKey(System.currentTimeMillis())
    if (keyed != todayKey) {
      if (c.timeshiftTodayAnchorSig != null) {
        c.timeshiftTodayAnchorSig = null
      }
      return@LaunchedEffect
    }
    if (tsProgramsForDay.isEmpty()) return@LaunchedEffect
    val sig = "${c.tsDateIdx}-$keyed"
    if (c.timeshiftTodayAnchorSig == sig) return@LaunchedEffect
    c.timeshiftTodayAnchorSig = sig
    val nowSec = System.currentTimeMillis() / 1000
    c.tsProgIdx = indexTodayAnchoredTimeshiftProgram(tsProgramsForDay, nowSec)
      .coerceIn(0, tsProgramsForDay.lastIndex)
  }

  LaunchedEffect(c.tsDateIdx, c.tsDates.size, c.tsOpen, c.tsCol) {
    // Only the focused column is scrolled, after a 1 ms delay.
    if (!c.tsOpen || c.tsCol != TsCol.Dates || c.tsDates.isEmpty()) return@LaunchedEffect
    val i = c.tsDateIdx.coerceIn(0, c.tsDates.lastIndex)
    delay(1L)
    c.tsDatesListState.scrollToItem(i)
  }

  LaunchedEffect(c.tsProgIdx, tsProgramsForDay.size, c.tsOpen, c.tsCol) {
    if (!c.tsOpen || c.tsCol != TsCol.Progs || tsProgramsForDay.isEmpty()) return@LaunchedEffect
    val i = c.tsProgIdx.coerceIn(0, tsProgramsForDay.lastIndex)
    delay(1L)
    c.tsProgListState.scrollToItem(i)
  }

  LaunchedEffect(c.liveInfobarVisible, c.overlayVisible, c.epgGuideOpen) {
    // Ticks `c.nowMs` once a second only while the infobar, overlay or guide is shown. Effects
    // keyed on nowMs, such as reminders and guide clamping, otherwise wait for their other keys to
    // change.
    while (c.liveInfobarVisible || c.overlayVisible || c.epgGuideOpen) {
      c.nowMs = System.currentTimeMillis()
      delay(1_000L)
    }
  }

  LaunchedEffect(c.nowMs, epgReminders) {
    val nowSec = c.nowMs / 1000
    for (r in epgReminders) {
      val key = "${r.channelId}_${r.startUnix}"
      if (key in c.firedEpgReminderKeys) continue
      // A reminder fires only in the 300 s starting at its start time. With start 1000, second
      // 1299 fires and 1300 does not. The fired-key set stops repeats, and break raises at most
      // one dialog per tick.
      if (nowSec < r.startUnix || nowSec >= r.startUnix + 300L) continue
      c.firedEpgReminderKeys.add(key)
      c.epgReminderDialog = r
      c.epgReminderTuneSelected = true
      // Launched in the outer scope, so the next nowMs tick, which restarts this effect, does not
      // cancel the removal.
      scope.launch {
        prefs.removeEpgReminder(r.channelId, r.startUnix)
      }
      break
    }
  }

  LaunchedEffect(c.epgGuideSavedToast) {
    if (c.epgGuideSavedToast == null) return@LaunchedEffect
    // A new toast value restarts the 2.5 s timer, and the latest toast is the one cleared.
    delay(2_500L)
    c.epgGuideSavedToast = null
  }

  LaunchedEffect(Unit) {
    runCatching { focusRequester.requestFocus() }
  }

  LaunchedEffect(c.overlayVisible, filtered.size) {
    if (!c.overlayVisible) return@LaunchedEffect
    if (filtered.isNotEmpty()) {
      // Opening the overlay clamps the channel index and discards any in-progress OK long-press
      // tracking and release swallowing.
      c.chIdx = c.chIdx.coerceIn(0, filtered.lastIndex)
    }
    c.okHoldJob?.cancel()
    c.okHoldJob = null
    c.okHoldStartMs = 0L
    c.okHoldMenuTriggered = false
    c.swallowOkUntilRelease = false
    delay(32L)
    runCatching { focusRequester.requestFocus() }
  }

  LaunchedEffect(
    startupReady,
    c.catalogLoading,
    c.allChannels,
    favoriteIds,
    playbackState.hasMedia,
    playbackState.kind,
    activePortalId,
    sessionCatalogKey,
  ) {
    // The early exits here leave startupLivePlaybackApplied unset, so the restore retries once the
    // catalog arrives. Every later exit sets it, so the restore is attempted only once.
    if (!startupReady || c.catalogLoading || c.allChannels.isEmpty() ||
      c.startupLivePlaybackApplied
    ) {
      return@LaunchedEffect
    }
    val tuning = withContext(Dispatchers.IO) {
      prefs.getPortalLastLiveTuning(activePortalId)
    }
    // A pending timeshift restore takes precedence over the last-channel restore, which is then
    // marked done.
    if (timeshiftRestorePending(c)) {
      c.startupLivePlaybackApplied = true
      return@LaunchedEffect
    }
    val savedGroup = tuning?.category
    if (savedGroup != null) {
      c.selectedCategory = resolveSavedLiveGroupCategory(savedGroup, c.categories)
      // Marking the default group as applied stops the default-group effect from replacing this
      // choice.
      c.defaultGroupAutoApplied = true
    }
    val savedStreamId = tuning?.streamId
    if (savedStreamId == null || savedStreamId <= 0) {
      c.startupLivePlaybackApplied = true
      return@LaunchedEffect
    }
    val ch = c.allChannels.firstOrNull { it.stream_id == savedStreamId } ?: run {
      c.startupLivePlaybackApplied = true
      return@LaunchedEffect
    }
    // The selection always ends up as wantedCategory. With favorites saved it is favorites.
    // Otherwise a favourite channel goes to favorites and any other to its own category. Saved
    // group "5" with a channel in category "7" that is not a favourite ends on "7".
    if (c.selectedCategory == null && savedGroup != "favorites") {
      c.selectedCategory = if (ch.stream_id in favoriteIds) FAVORITES_GROUP_ID else ch.category_id
    }
    val wantedCategory = when {
      savedGroup == "favorites" -> FAVORITES_GROUP_ID
      ch.stream_id in favoriteIds -> FAVORITES_GROUP_ID
      else -> ch.category_id
    }
    if (c.selectedCategory != wantedCategory) {
      c.selectedCategory = wantedCategory
    }
    // The index must be found in the browse list for the chosen category. A channel missing from
    // it gives up, with the flag set.
    val browseScope = filterLiveChannels(c.allChannels, c.selectedCategory, favoriteIds)
    if (browseScope.isEmpty()) {
      c.startupLivePlaybackApplied = true
      return@LaunchedEffect
    }
    val presetIdx = browseScope.indexOfFirst { it.stream_id == savedStreamId }
    if (presetIdx < 0) {
      c.startupLivePlaybackApplied = true
      return@LaunchedEffect
    }
    // The player is driven from the main thread, wherever the read above resumed (a test's effect
    // dispatcher resumes it on the reading thread).
    withContext(Dispatchers.Main) {
      // chIdx is set before playChannel, so the list focus matches the channel being tuned.
      c.chIdx = presetIdx
      actions.playChannel(browseScope[presetIdx])
      c.overlayVisible = false
      c.startupLivePlaybackApplied = true
    }
  }

  LaunchedEffect(liveResumeNonce, sessionCatalogKey, c.catalogLoading, c.allChannels.size, activePortalId) {
    // A nonce of 0 means no resume was requested.
    if (liveResumeNonce == 0 || c.catalogLoading || c.allChannels.isEmpty()) return@LaunchedEffect
    // When live media is already playing, only the overlay is hidden and the infobar is re-shown
    // through a stamp bump.
    if (playbackState.hasMedia && playbackState.kind == PlaybackKind.Live) {
      c.overlayVisible = false
      c.liveInfobarStamp += 1
      return@LaunchedEffect
    }
    val tuning = withContext(Dispatchers.IO) {
      prefs.getPortalLastLiveTuning(activePortalId)
    } ?: return@LaunchedEffect
    if (timeshiftRestorePending(c)) return@LaunchedEffect
    val savedStreamId = tuning.streamId
    val savedGroup = tuning.category
    if (savedGroup != null) {
      c.selectedCategory = resolveSavedLiveGroupCategory(savedGroup, c.categories)
      c.defaultGroupAutoApplied = true
    }
    // Unlike startup, the channel's category is not forced here. A channel outside the current
    // selection is silently skipped.
    val browseScope = filterLiveChannels(c.allChannels, c.selectedCategory, favoriteIds)
    if (browseScope.isEmpty()) return@LaunchedEffect
    val presetIdx = browseScope.indexOfFirst { it.stream_id == savedStreamId }
    if (presetIdx < 0) return@LaunchedEffect
    withContext(Dispatchers.Main) {
      c.chIdx = presetIdx
      actions.playChannel(browseScope[presetIdx])
      c.overlayVisible = false
    }
  }

  LaunchedEffect(sessionCatalogKey, filtered, c.catalogLoading) {
    if (c.catalogLoading || filtered.isEmpty()) return@LaunchedEffect
    // The timeshift return hint is taken once. It only applies when its channel is in the current
    // filtered list.
    val pending = LiveTimeshiftRestoreHint.consume() ?: return@LaunchedEffect
    val (channelId, focusStartUnix) = pending
    val ch = filtered.firstOrNull { it.stream_id == channelId } ?: return@LaunchedEffect
    c.selectedChannel = ch
    val idx = filtered.indexOfFirst { it.stream_id == channelId }
    if (idx >= 0) c.chIdx = idx
    c.overlayVisible = true
    c.mainCol = MainCol.Ch
    c.pendingTimeshiftFocusStartUnix = focusStartUnix
    // Waits 350 ms after setting the selection, overlay, channel column and pending focus start,
    // then plays the channel and opens timeshift.
    delay(350L)
    actions.playThenOpenTimeshift(ch, null)
  }

  // Mirrors the list's scroll flag into the controller, where hydration and EPG fetch effects read
  // it to hold off while scrolling.
  LaunchedEffect(c.chListState) {
    snapshotFlow { c.chListState.isScrollInProgress }
      .collect { scrolling ->
        c.isChListScrolling = scrolling
      }
  }

  LaunchedEffect(c.overlayVisible, sessionCatalogKey) {
    if (!c.overlayVisible) return@LaunchedEffect
    catalogService?.resumeIncompleteBulkEpg("browse overlay open")
  }

  // Group or list changes boost icon and EPG prefetch first. Hydration is then skipped while the
  // list is scrolling.
  LaunchedEffect(c.selectedCategory, sessionCatalogKey, filteredIdsKey, c.catalogLoading, startupReady) {
    if (!startupReady || c.catalogLoading || filtered.isEmpty()) return@LaunchedEffect
    catalogService?.boostGroupIconPrefetch(c.selectedCategory, c.allChannels, favoriteIds)
    catalogService?.boostGroupEpgPrefetch(session, c.selectedCategory, c.allChannels, favoriteIds)
    if (c.isChListScrolling) return@LaunchedEffect
    hydrateEpgFromCache(catalogService, sessionCatalogKey, c, scrollAwareHydrateChannelIds(filtered, c, false, uiEpgWindow(catalogService)))
  }

  LaunchedEffect(sessionCatalogKey, filteredIdsKey, startupReady) {
    if (startupReady && filtered.isNotEmpty()) {
      hydrateEpgFromCache(catalogService, sessionCatalogKey, c, scrollAwareHydrateChannelIds(filtered, c, false, uiEpgWindow(catalogService)))
    }
  }

  // Scrolling hydrates the visible rows at once. Otherwise it waits 180 ms. Any key change, such
  // as a new chIdx, cancels that wait, so fast moves hydrate only the final position.
  LaunchedEffect(
    sessionCatalogKey,
    catalogService?.epgCache?.revision,
    filteredIdsKey,
    c.chIdx,
    c.isChListScrolling,
    startupReady,
  ) {
    if (!startupReady || filtered.isEmpty()) return@LaunchedEffect
    val window = uiEpgWindow(catalogService)
    if (c.isChListScrolling) {
      hydrateEpgFromCache(catalogService, sessionCatalogKey, c, scrollAwareHydrateChannelIds(filtered, c, false, window))
      return@LaunchedEffect
    }
    delay(180)
    if (c.isChListScrolling) return@LaunchedEffect
    hydrateEpgFromCache(catalogService, sessionCatalogKey, c, scrollAwareHydrateChannelIds(filtered, c, false, window))
  }

  // `filtered` is not a key, so this collector reads the list from the composition that started
  // it. Hydration runs on each change of epgBulkInProgress from true to false.
  LaunchedEffect(sessionCatalogKey, catalogService, startupReady) {
    if (!startupReady) return@LaunchedEffect
    var prevBulkInProgress = false
    catalogService?.startupState?.collect { state ->
      val bulkInProgress = state.epgBulkInProgress
      if (prevBulkInProgress && !bulkInProgress && filtered.isNotEmpty() && !c.isChListScrolling) {
        hydrateEpgFromCache(catalogService, sessionCatalogKey, c, scrollAwareHydrateChannelIds(filtered, c, false, uiEpgWindow(catalogService)))
      }
      prevBulkInProgress = bulkInProgress
    }
  }

  LaunchedEffect(
    sessionCatalogKey,
    catalogService?.epgCache?.revision,
    filteredIdsKey,
    c.isChListScrolling,
    startupReady,
  ) {
    // Skipped entirely while scrolling. After a cache revision it waits 120 ms, with the same
    // restart-on-key-change debounce as above.
    if (!startupReady || filtered.isEmpty() || c.isChListScrolling) return@LaunchedEffect
    delay(120)
    if (c.isChListScrolling) return@LaunchedEffect
    hydrateEpgFromCache(catalogService, sessionCatalogKey, c, scrollAwareHydrateChannelIds(filtered, c, false, uiEpgWindow(catalogService)))
  }

  LaunchedEffect(sessionCatalogKey) {
    c.catalogError = null
    // A cache hit fills the catalog synchronously. It hydrates the selected group's channels, or
    // every channel when that group is empty.
    val cached = catalogCache.getTvIfMatch(session)
    if (cached != null) {
      val (cats, list) = cached
      c.categories = cats
      c.allChannels = list
      c.catalogLoading = false
      if (startupReady) {
        val scoped = filterLiveChannels(list, c.selectedCategory, favoriteIds)
        hydrateEpgFromCache(catalogService, sessionCatalogKey, c, scrollAwareHydrateChannelIds(scoped.ifEmpty { list }, c, false, uiEpgWindow(catalogService)))
      }
      return@LaunchedEffect
    }
    // The loading flag is only raised when no channels are shown, so a reload keeps the old list
    // visible.
    if (c.allChannels.isEmpty()) {
      c.catalogLoading = true
    }
    // The loader sets this flag once the catalog is usable, so hydration only follows a successful
    // load.
    val catalogReady = Ref.BooleanRef()
    try {
      withContext(Dispatchers.IO) {
        loadCatalogWithRetry(context, catalogService, session, catalogCache, catalogReady, c)
      }
    } finally {
      // Cleared in finally so loading always ends, even when the load throws or the effect is
      // cancelled.
      c.catalogLoading = false
      if (catalogReady.element && startupReady) {
        // `filtered` comes from the composition that started the load and can still be empty,
        // hence the fallback to the loaded channels.
        hydrateEpgFromCache(catalogService, sessionCatalogKey, c, scrollAwareHydrateChannelIds(filtered.ifEmpty { c.allChannels }, c, false, uiEpgWindow(catalogService)))
      }
    }
  }

  LaunchedEffect(c.categories, settings.defaultLiveGroupId, c.catalogLoading, c.selectedCategory, startupReady) {
    if (c.catalogLoading || c.categories.isEmpty()) return@LaunchedEffect
    // A selected category that vanished from the catalog is dropped, and the run ends. Favorites
    // is exempt, since it is not a catalog category.
    if (c.selectedCategory != null && c.selectedCategory != FAVORITES_GROUP_ID) {
      if (c.categories.none { it.category_id == c.selectedCategory }) {
        c.selectedCategory = null
        return@LaunchedEffect
      }
    }
    val want = settings.defaultLiveGroupId?.takeIf { id -> c.categories.any { it.category_id == id } }
    // The configured default group is applied once, and only when it exists and nothing is
    // selected. With default "3" present and no selection, "3" is chosen.
    if (!c.defaultGroupAutoApplied && c.selectedCategory == null && want != null) {
      c.selectedCategory = want
      c.defaultGroupAutoApplied = true
    }
    // Also marks the default as settled when a selection already exists or no valid default is
    // set, so it is never applied later.
    if (!c.defaultGroupAutoApplied && (c.selectedCategory != null || want == null)) {
      c.defaultGroupAutoApplied = true
    }
  }

  LaunchedEffect(c.epgGuideOpen, c.epgGuideRowIdx, channelsWithEpg, c.epgListingsByChannel, c.nowMs) {
    if (!c.epgGuideOpen || channelsWithEpg.isEmpty()) return@LaunchedEffect
    // Clamps the guide row to the channel list. The programme index is clamped to the row's
    // forward listings, and left alone when there are none.
    c.epgGuideRowIdx = c.epgGuideRowIdx.coerceIn(0, channelsWithEpg.lastIndex)
    val ch = channelsWithEpg[c.epgGuideRowIdx]
    val n = guideForwardListings(c.epgListingsByChannel[ch.stream_id].orEmpty(), c.nowMs / 1000L).size
    if (n > 0) {
      c.epgGuideProgIdx = c.epgGuideProgIdx.coerceIn(0, n - 1)
    }
  }

  LaunchedEffect(c.epgGuideOpen, c.quickOpen, c.tsOpen) {
    // Tells the service whether any guide, quick menu or timeshift UI is active.
    catalogService?.setGuideOrCatchupUiActive(c.epgGuideOpen || c.quickOpen || c.tsOpen)
  }

  LaunchedEffect(c.epgGuideOpen, session, filteredIdsKey, c.selectedChannel?.stream_id) {
    if (!c.epgGuideOpen || filtered.isEmpty()) return@LaunchedEffect
    // Starts the service's full EPG load for catch-up before picking guide channels to fetch.
    catalogService?.loadFullEpgForCatchup(session, filtered)
    val api = XtreamApiClient()
    val prio = c.selectedChannel?.stream_id
    val streams = withContext(Dispatchers.IO) {
      // Builds the guide's fetch list off the main thread, passing the selected channel as the
      // priority.
      StreamFilterTask(filtered, prio, catalogService, sessionCatalogKey, c).run()
    }
    if (streams.isEmpty()) return@LaunchedEffect
    val svc = catalogService ?: return@LaunchedEffect
    // Like the list's EPG work, the guide's fetches wait for live playback to settle and stay off
    // while the service allows no parallel EPG work.
    svc.awaitLivePlaybackSettleComplete()
    if (epgParallelCap(svc) <= 0) return@LaunchedEffect
    // The guide shows programmes across hours, so the merged (deep) listings are fetched.
    coroutineScope {
      // coroutineScope makes this effect wait for the launched fetches. Closing the guide or a key
      // change cancels them with it.
      launchEpgWork(svc, streams, session, c, api)
    }
  }

  LaunchedEffect(c.epgGuideOpen) {
    if (!c.epgGuideOpen) return@LaunchedEffect
    // yield lets the guide compose before focus is requested.
    yield()
    runCatching { focusRequester.requestFocus() }
  }

  LaunchedEffect(c.technicalInfoOpen) {
    // Returns while technical info is open. Focus is pulled back only when it closes.
    if (c.technicalInfoOpen) return@LaunchedEffect
    yield()
    runCatching { focusRequester.requestFocus() }
  }

  // While the guide is closed, asks the service to deepen browse EPG for the UI window around the
  // focused channel.
  LaunchedEffect(session, filteredIdsKey, sessionCatalogKey, c.chIdx, startupReady) {
    if (!startupReady || c.epgGuideOpen || filtered.isEmpty()) return@LaunchedEffect
    catalogService?.awaitLivePlaybackSettleComplete()
    val window = uiEpgWindow(catalogService)
    val nearbyIds = nearbyChannelIds(filtered, c.chIdx, window).toSet()
    val nearby = filtered.filter { it.stream_id in nearbyIds }
    catalogService?.startLiveBrowseEpgDeepen(session, nearby)
  }

  LaunchedEffect(
    session,
    filteredIdsKey,
    recentIdsKey,
    c.epgGuideOpen,
    sessionCatalogKey,
    c.chIdx,
    c.isChListScrolling,
    startupReady,
  ) {
    // Fetching is skipped while the guide is open or the list is scrolling. The scroll flag is a
    // key, so the effect runs again when scrolling stops.
    if (!startupReady || c.epgGuideOpen) return@LaunchedEffect
    if (c.isChListScrolling) return@LaunchedEffect
    if (filtered.isEmpty()) return@LaunchedEffect
    catalogService?.awaitLivePlaybackSettleComplete()
    val parallel = epgParallelCap(catalogService)
    if (parallel <= 0) return@LaunchedEffect
    val window = uiEpgWindow(catalogService)
    val allIds = filtered.map { it.stream_id }
    // The list is non-empty here, so the floor on lastIndex only guards the clamp.
    val anchorIdx = c.chIdx.coerceIn(0, (filtered.lastIndex).coerceAtLeast(0))
    // Channels closest to the focused row come first.
    val ordered = allIds
      .sortedWith(ProximityComparator(allIds, anchorIdx))
      .take(window)
    // Channels still missing a current programme are loaded before the deeper listings.
    val currentQueue = withContext(Dispatchers.IO) {
      CurrentEpgQueueBuilder(ordered, c, catalogService, sessionCatalogKey).build()
    }
    val depthQueue = withContext(Dispatchers.IO) {
      DepthEpgQueueBuilder(ordered, c, catalogService, sessionCatalogKey).build()
    }
    if (currentQueue.isEmpty() && depthQueue.isEmpty()) return@LaunchedEffect
    val api = XtreamApiClient()
    // One semaphore of parallel permits caps the current and depth loads together; a cap of 0 or
    // less disables fetching.
    ChannelEpgQueueLauncher(parallel, currentQueue, depthQueue, c, catalogService, session, api).launchAll()
    // The cache is notified once, after launchAll returns.
    catalogService?.epgCache?.notifyUpdated()
  }

  LaunchedEffect(session, recentIdsKey, c.catalogLoading, c.epgGuideOpen, startupReady) {
    // Runs only for recently watched channels, with the same startup, guide and settle gates as
    // the list fetch.
    if (!startupReady || c.epgGuideOpen || c.catalogLoading || c.recentLiveChannelIds.isEmpty()) return@LaunchedEffect
    catalogService?.awaitLivePlaybackSettleComplete()
    val svc = catalogService ?: return@LaunchedEffect
    val recentQueue = withContext(Dispatchers.IO) {
      // Only recent channels still missing a current programme are fetched.
      channelsNeedingEpgWork(c, svc, sessionCatalogKey)
    }
    // An empty queue, or a parallel cap of 0 or less, skips fetching.
    if (recentQueue.isEmpty() || epgParallelCap(svc) <= 0) return@LaunchedEffect
    val api = XtreamApiClient()
    StreamEpgLauncher(catalogService, recentQueue, session, c, api).launchAll()
  }

  LaunchedEffect(filtered.size) {
    // An empty list resets the index to 0, since a clamp to 0..-1 would be invalid.
    c.chIdx = if (filtered.isEmpty()) 0 else c.chIdx.coerceIn(0, filtered.lastIndex)
  }

  LaunchedEffect(c.selectedCategory, c.categories) {
    // Rows are favorites at 0 and all channels at 1, then categories from 2. The third category
    // (index 2) maps to row 4, and an unknown id falls back to 1. The row is clamped to catCount.
    val focusRow = when (c.selectedCategory) {
      FAVORITES_GROUP_ID -> 0
      null -> 1
      else -> c.categories.indexOfFirst { it.category_id == c.selectedCategory }
        .takeIf { it >= 0 }
        ?.let { it + 2 }
        ?: 1
    }
    c.catFocusIdx = focusRow.coerceIn(0, (catCount - 1).coerceAtLeast(0))
  }

  LaunchedEffect(c.chIdx, filtered, c.mainCol) {
    // Animates the channel list to the focused row only while the channel column has focus.
    if (c.mainCol == MainCol.Ch && filtered.isNotEmpty()) {
      c.chListState.animateScrollToItem(c.chIdx.coerceIn(0, filtered.lastIndex))
    }
  }

  LaunchedEffect(c.catFocusIdx, catCount, c.mainCol, c.overlayVisible) {
    if (!c.overlayVisible || c.mainCol != MainCol.Cats || catCount <= 0) return@LaunchedEffect
    val target = c.catFocusIdx.coerceIn(0, catCount - 1)
    // Centres the target row using the last layout's visible count, floored at 1 before the first
    // layout. With 7 visible, target 10 and 30 rows, the first row is 10 - 3 = 7. Target 1 clamps
    // to 0. No scroll happens when that row is already first.
    val visibleCount = c.catListState.layoutInfo.visibleItemsInfo.size.coerceAtLeast(1)
    val centerOffset = visibleCount / 2
    val maxFirst = (catCount - visibleCount).coerceAtLeast(0)
    val desiredFirst = (target - centerOffset).coerceIn(0, maxFirst)
    val alreadyInView = c.catListState.firstVisibleItemIndex == desiredFirst
    if (!alreadyInView) {
      c.catListState.scrollToItem(desiredFirst)
    }
  }

  LaunchedEffect(c.portalFocusIdx, portals, c.mainCol, c.overlayVisible, showPortals) {
    // Scrolls the portal list to the focused portal only while the portal column is shown and
    // focused.
    if (!showPortals || !c.overlayVisible || c.mainCol != MainCol.Portals || portals.isEmpty()) return@LaunchedEffect
    c.portalListState.animateScrollToItem(c.portalFocusIdx.coerceIn(0, portals.lastIndex))
  }

  LaunchedEffect(c.tsOpen, c.chIdx, filtered, c.tsChannel) {
    if (!c.tsOpen || c.tsChannel == null) return@LaunchedEffect
    val focused = filtered.getOrNull(c.chIdx)
    // Closes timeshift when the focused row is no longer its channel, including when the index
    // falls outside the list.
    if (focused == null || focused.stream_id != c.tsChannel!!.stream_id) {
      actions.closeTimeshift()
    }
  }

  LaunchedEffect(c.catchupChainCurrentListing, playbackState.catchupProgrammeStartUnix) {
    val cur = c.catchupChainCurrentListing
    // No chain listing means no chain, so the token and any pending prefetch are cleared.
    if (cur == null) {
      c.lastLiveCatchupPrefetchToken = null
      playbackViewModel.clearCatchupPrefetch()
      return@LaunchedEffect
    }
    val vmStart = playbackState.catchupProgrammeStartUnix
    val curStart = epgListingUnixSeconds(cur.start_timestamp)
    // Clears only when the chain listing's start matches the player's programme start, or the
    // player's start is unknown. A mismatch returns and leaves the prefetch.
    if (vmStart != null && curStart != vmStart) return@LaunchedEffect
    c.lastLiveCatchupPrefetchToken = null
    playbackViewModel.clearCatchupPrefetch()
  }

  LaunchedEffect(
    playbackState.kind,
    playbackState.playbackPositionMs,
    playbackState.playbackDurationMs,
    c.resumeLiveAfterCatchup,
    c.catchupChainChannel,
    c.catchupChainCurrentListing,
    c.catchupChainListingsChronoAsc,
    session,
    settings,
  ) {
    // Prefetching only applies to catch-up playback that will resume live afterwards, and a chain
    // of at least two programmes.
    if (!c.resumeLiveAfterCatchup || playbackState.kind != PlaybackKind.Catchup) {
      return@LaunchedEffect
    }
    val ch = c.catchupChainChannel ?: return@LaunchedEffect
    val list = c.catchupChainListingsChronoAsc
    if (list.size < 2) return@LaunchedEffect
    val cur = resolveCatchupListingForPlayback(
      list,
      playbackState,
      c.catchupChainCurrentListing,
    ) ?: return@LaunchedEffect
    val durMs = playbackState.playbackDurationMs
    val posMs = playbackState.playbackPositionMs
    // C.TIME_UNSET is the player's marker for an unknown duration.
    if (durMs == C.TIME_UNSET || durMs <= 0L) return@LaunchedEffect
    // Duration 3_600_000 ms at position 3_570_000 ms leaves 30_000 ms. Prefetch starts once this
    // is no more than CATCHUP_PREFETCH_WHEN_REMAINING_MS. Above it, any earlier prefetch is
    // dropped.
    val remainingMs = durMs - posMs
    if (remainingMs > CATCHUP_PREFETCH_WHEN_REMAINING_MS) {
      if (c.lastLiveCatchupPrefetchToken != null) {
        c.lastLiveCatchupPrefetchToken = null
        playbackViewModel.clearCatchupPrefetch()
      }
      return@LaunchedEffect
    }

    val nowSec = System.currentTimeMillis() / 1000L
    val nextPlayable = nextTimeshiftChainPlayable(list, cur, nowSec) ?: return@LaunchedEffect
    val nextStartSec = epgListingUnixSeconds(nextPlayable.start_timestamp)
    // When the extended window can move on to the next start without a new stream, no prefetch is
    // kept.
    if (playbackState.catchupExtendedWindowActive &&
      playbackViewModel.canAdvanceCatchupVirtually(nextStartSec)
    ) {
      if (c.lastLiveCatchupPrefetchToken != null) {
        c.lastLiveCatchupPrefetchToken = null
        playbackViewModel.clearCatchupPrefetch()
      }
      return@LaunchedEffect
    }
    val token = catchupProgressKey(session, ch.stream_id, nextStartSec)
    // The token ties the prefetch to the session, channel and next start, so each next programme
    // is offered only once.
    if (c.lastLiveCatchupPrefetchToken == token) return@LaunchedEffect
    c.lastLiveCatchupPrefetchToken = token

    val (urlBase, urlAuth) = streamAuthCredentials(session)
    val archiveDur = 0L
    // Reuse the trial label that last worked; fall back to the stored preference.
    val preferredLabelForPrefetch = playbackViewModel.currentCatchupTrialLabel()
      ?: withContext(Dispatchers.IO) { catchupPreferredLabel(prefs, session) }
    val trials = withContext(Dispatchers.IO) {
      catchupTrialsForListing(session, urlBase, urlAuth, ch, nextStartSec, archiveDur, nextPlayable, preferredLabelForPrefetch)
    }.first
    playbackViewModel.offerCatchupPrefetch(token, trials)
  }

  LaunchedEffect(
    playbackState.kind,
    playbackState.playbackPositionMs,
    playbackState.catchupProgrammeStartUnix,
    c.catchupChainChannel,
    c.catchupChainCurrentListing,
    c.catchupChainListingsChronoAsc,
    c.resumeLiveAfterCatchup,
  ) {
    // Keeps the chain's current listing in step with the playback position, so the UI title
    // follows the programme actually playing.
    if (!c.resumeLiveAfterCatchup || playbackState.kind != PlaybackKind.Catchup) return@LaunchedEffect
    val ch = c.catchupChainChannel ?: return@LaunchedEffect
    val list = c.catchupChainListingsChronoAsc
    if (list.size < 2) return@LaunchedEffect
    val nowSec = System.currentTimeMillis() / 1000L
    // The lambda returns the next playable programme after the current one, or null when there is
    // no current listing.
    val uiListing = catchupUiListingBehindPlayback(
      list,
      playbackState,
      c.catchupChainCurrentListing,
      nowSec,
      ch.tv_archive_duration,
    ) { chain, cur, now, _ -> cur?.let { nextTimeshiftChainPlayable(chain, it, now) } } ?: return@LaunchedEffect
    // Nothing changes when there is no current listing or the computed one is the same.
    if (listingSame(uiListing, c.catchupChainCurrentListing ?: return@LaunchedEffect)) return@LaunchedEffect
    c.catchupChainCurrentListing = uiListing
    val key = catchupProgressKey(session, ch.stream_id, epgListingUnixSeconds(uiListing.start_timestamp))
    // A blank decoded title shows "Programme". The time range is formatted with a 0 argument.
    val title = decodeEpgText(uiListing.title).ifBlank { "Programme" }
    playbackViewModel.syncCatchupProgrammeUi(
      title,
      formatArchiveTimeRange(uiListing.start_timestamp, uiListing.stop_timestamp, 0),
      key,
    )
  }

  DisposableEffect(playbackViewModel, session, scope, c, actions) {
    // Main.immediate runs the handler without a dispatch hop when already on the main thread.
    playbackViewModel.onPlaybackEnded = {
      scope.launch(Dispatchers.Main.immediate) {
        // A catch-up chain moves on to its next programme; otherwise live playback resumes.
        restoreLiveAfterCatchup(c, playbackViewModel, actions)
      }
    }
    // Its return value is this effect's dispose result.
    PlaybackEndedDisposer(playbackViewModel)
  }

  DisposableEffect(playbackViewModel) {
    // Keyed only on the view model, so this callback keeps the scope, controller and focus
    // requester from the composition that set it.
    playbackViewModel.onReturnToApp = {
      scope.launch {
        if (playbackViewModel.player?.isPlaying == true) {
          // The overlay is hidden only when the player is playing. Otherwise it stays as it was,
          // and focus is requested either way.
          c.overlayVisible = false
        }
        runCatching { focusRequester.requestFocus() }
      }
    }
    onDispose {
      // Clears the callback so the view model does not call into a screen that has left
      // composition.
      playbackViewModel.onReturnToApp = null
    }
  }
}

/**
 * True while a return from the catch-up tab restores timeshift (hint pending, being applied, or
 * open); the last-channel restores then leave the screen to it.
 */
private fun timeshiftRestorePending(c: TvLiveScreenController): Boolean =
  c.tsOpen || c.pendingTimeshiftFocusStartUnix != null || LiveTimeshiftRestoreHint.channelId != null
