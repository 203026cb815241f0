package com.valtenix.tv.ui

import com.valtenix.shared.model.UserSession
import com.valtenix.shared.model.XtreamLiveStream
import com.valtenix.shared.network.XtreamApiClient
import com.valtenix.tv.catalog.TvCatalogService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

/**
 * Launches one EPG fetch per queued channel, with at most [epgParallelCap] fetches running at once.
 * Listings are fetched on [Dispatchers.IO] and applied via [applyPortalEpgListings] while the scope is
 * still active.
 */
internal fun CoroutineScope.launchEpgWork(
    catalogService: TvCatalogService,
    queue: List<XtreamLiveStream>,
    session: UserSession,
    controller: TvLiveScreenController,
    api: XtreamApiClient,
) {
    // Sizes the permit pool, so every channel in the queue gets a coroutine but only the capped
    // number fetch at once.
    val sem = Semaphore(epgParallelCap(catalogService))
    for (ch in queue) {
        // Stops queuing new launches once the scope is cancelled; launches already started are
        // cancelled with the scope.
        if (!isActive) break
        launch {
            sem.withPermit {
                // Rechecked after acquiring the permit, since cancellation may arrive while
                // waiting for a slot.
                if (!isActive) return@withPermit
                val listings = withContext(Dispatchers.IO) {
                    fetchChannelListings(api, session, ch, catalogService)
                }
                // A null result skips the channel, and a scope cancelled during the fetch drops
                // its listings.
                if (listings != null && isActive) {
                    applyPortalEpgListings(catalogService, session, controller, ch.stream_id, listings)
                }
            }
        }
    }
}
