/*
 * Loads and applies the listings for one stream while it holds a permit from a semaphore shared
 * with its sibling jobs. The fetch runs on the IO dispatcher inside the permit, so the permit
 * count limits how many fetches run at once. The results are applied only when the fetch returned
 * a list and the caller's scope is still active.
 */
package com.valtenix.tv.ui

import com.valtenix.shared.model.UserSession
import com.valtenix.shared.model.XtreamLiveStream
import com.valtenix.shared.network.XtreamApiClient
import com.valtenix.tv.catalog.TvCatalogService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext

internal class StreamEpgPermitJob(
    private val sem: Semaphore,
    private val catalogService: TvCatalogService?,
    private val session: UserSession,
    private val controller: TvLiveScreenController,
    private val stream: XtreamLiveStream,
    private val client: XtreamApiClient,
) {
    suspend fun run(scope: CoroutineScope) {
        // withPermit releases the permit when the block ends, whether it completes, returns early
        // or throws.
        sem.withPermit {
            val listings = withContext(Dispatchers.IO) {
                PanelListingsBudgetedFetch(
                    catalogService,
                    client,
                    session,
                    stream,
                ).fetch()
            }
            // A null result applies nothing, and an inactive scope keeps a cancelled launch from
            // applying its listings.
            if (listings == null || !scope.isActive) return@withPermit
            applyPortalEpgListings(
                catalogService,
                session,
                controller,
                stream.stream_id,
                listings,
            )
        }
    }
}
