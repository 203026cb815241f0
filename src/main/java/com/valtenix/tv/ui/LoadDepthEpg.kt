package com.valtenix.tv.ui

import com.valtenix.shared.model.UserSession
import com.valtenix.shared.model.XtreamEpgListing
import com.valtenix.shared.network.XtreamApiClient
import com.valtenix.tv.catalog.TvCatalogService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext

/**
 * Loads the panel EPG listings (live-browse depth) for channel [id] while holding a [semaphore]
 * permit and applies them if the launching scope is still active.
 */
internal suspend fun CoroutineScope.loadDepthEpg(
    semaphore: Semaphore,
    controller: TvLiveScreenController,
    service: TvCatalogService?,
    session: UserSession,
    id: Int,
    client: XtreamApiClient,
) {
    semaphore.withPermit {
        // A scope cancelled while this job waited for a permit skips the fetch, so queued jobs
        // never spend the budget for a screen that is gone.
        if (!isActive) return@withPermit
        // A channel no longer in the list ends the job quietly without any network call.
        val ch = controller.allChannels.firstOrNull { it.stream_id == id } ?: return@withPermit
        val listings: List<XtreamEpgListing>? = withContext(Dispatchers.IO) {
            LiveBrowseDepthListingsLoader(
                client,
                session,
                ch,
                service,
            ).invoke()
        }
        // The scope is checked again because the fetch can outlast the screen; a null result
        // means the load failed and nothing is applied.
        if (listings != null && isActive) {
            applyPortalEpgListings(service, session, controller, id, listings, false)
        }
    }
}
