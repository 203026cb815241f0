package com.valtenix.tv.ui

import android.util.Log
import com.valtenix.common.ui.pickShortEpgListing
import com.valtenix.shared.model.UserSession
import com.valtenix.shared.model.XtreamCategory
import com.valtenix.shared.model.XtreamEpgListing
import com.valtenix.shared.model.XtreamLiveStream
import com.valtenix.tv.liveCatalogFingerprint
import com.valtenix.tv.catalog.TvCatalogService

private const val EPG_UI_LOG_TAG = "BodleEpg"

private fun epgUiLog(message: String) {
 Log.d(EPG_UI_LOG_TAG, message)
}

/** Parallel get_short_epg workers from the service, or [fallback] when there is no service. */
private fun TvCatalogService?.epgParallelCap(fallback: Int = 16): Int =
 this?.epgPrefetchParallelism() ?: fallback

/** Live UI EPG window from the service, or [fallback] when there is no service. */
private fun TvCatalogService?.uiEpgWindow(fallback: Int = 96): Int =
 this?.liveUiEpgWindow() ?: fallback

/** Runs [block] inside the service's panel HTTP budget; without a service it runs directly. */
private suspend fun <T> TvCatalogService?.withOptionalPanelHttpBudget(
 block: suspend () -> T,
): T =
 if (this != null) {
  withPanelHttpBudget(block)
 } else {
  block()
 }

private fun resolveSavedLiveGroupCategory(
 savedGroup: String?,
 categories: List<XtreamCategory>,
): String? = when {
 // The saved "favorites" group maps to the internal favourites key used by filterLiveChannels.
 savedGroup == "favorites" -> "__favorites__"
 // A saved category that no longer exists, or "all", resolves to null, which shows every channel.
 savedGroup != null && savedGroup != "all" && categories.any { it.category_id == savedGroup } -> savedGroup
 else -> null
}

private fun filterLiveChannels(
 allChannels: List<XtreamLiveStream>,
 selectedCategory: String?,
 favoriteIds: Set<Int>,
): List<XtreamLiveStream> = when {
 selectedCategory == "__favorites__" -> allChannels.filter { it.stream_id in favoriteIds }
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
 val fp = liveCatalogFingerprint(session)
 if (notifyCache) {
  catalogService?.storeEpgListings(session, channelId, listings)
 } else {
  // Writing directly skips the service's store path; start timestamps are stored as given, without
  // the ten-minute shift.
  catalogService?.epgCache?.put(fp, channelId, listings, plusTenMinutesToStartTimestamps = false)
 }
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
 val svc = catalogService ?: return
 // An empty id list falls back to every channel cached for this session key, then caps the count
 // at limitNearby.
 val ids = (channelIds.ifEmpty { svc.epgCache.snapshot(sessionCatalogKey).keys }).take(limitNearby)
 for (id in ids) {
  // Stored listings may be richer than the in-memory ones; keep the richer set.
  val inMem = svc.epgCache.getFromMemory(sessionCatalogKey, id)
  val persistListings = svc.epgCache.getStored(sessionCatalogKey, id)
  val listings = svc.epgCache.richerLiveBrowseListings(inMem, persistListings) ?: continue
  // Only an upgrade to the stored list is written back to memory; when both lookups return the
  // same instance nothing is re-put.
  if (listings !== inMem && listings === persistListings) {
   svc.epgCache.put(sessionCatalogKey, id, listings, plusTenMinutesToStartTimestamps = false)
  }
  // Identity check skips the map write when the controller already holds this exact list, avoiding
  // a needless change.
  if (c.epgListingsByChannel[id] !== listings) {
   c.epgListingsByChannel[id] = listings
  }
 }
 // The selected channel is always kept so its listings survive pruning even when it is outside the
 // hydrated set.
 val keep = ids.toSet() + setOfNotNull(c.selectedChannel?.stream_id)
 // The window is floored at 24 and doubled, e.g. a window of 96 keeps up to 192 channel keys.
 c.pruneEpgListings(keep, maxKeys = svc.liveUiEpgWindow().coerceAtLeast(24) * 2)
}

/**
 * True when the channel still needs current-programme EPG work: the cache asks for a backfill and the
 * controller's listings do not already show a programme for now.
 */
private fun channelNeedsCurrentEpgWork(
 catalogService: TvCatalogService?,
 sessionCatalogKey: String,
 c: TvLiveScreenController,
 channel: XtreamLiveStream,
): Boolean {
 val id = channel.stream_id
 val cache = catalogService?.epgCache
 // A cache that reports no backfill need ends the check before the UI listings are inspected.
 if (cache != null && !cache.needsCurrentProgrammeBackfill(sessionCatalogKey, id)) {
  return false
 }
 val uiListings = c.epgListingsByChannel[id] ?: emptyList()
 if (uiListings.isNotEmpty()) {
  val nowSec = System.currentTimeMillis() / 1000
  if (pickShortEpgListing(uiListings, nowSec) != null) return false
 }
 // With no cache, any channel lacking a current programme in the UI listings counts as needing
 // work.
 return cache == null || cache.needsCurrentProgrammeBackfill(sessionCatalogKey, id)
}
