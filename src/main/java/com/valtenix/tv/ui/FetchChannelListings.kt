package com.valtenix.tv.ui

import com.valtenix.shared.model.UserSession
import com.valtenix.shared.model.XtreamLiveStream
import com.valtenix.shared.network.XtreamApiClient
import com.valtenix.tv.catalog.TvCatalogService
import kotlinx.coroutines.Dispatchers

/**
 * Runs on the IO dispatcher and returns null instead of throwing when fetching fails.
 */
suspend fun fetchChannelListings(
    client: XtreamApiClient,
    session: UserSession,
    stream: XtreamLiveStream,
    service: TvCatalogService?,
) = kotlinx.coroutines.withContext(Dispatchers.IO) {
    withOptionalPanelHttpBudget(service) {
        // Any failure yields null instead of propagating.
        runCatching {
            // Asks for TV_GUIDE_SHORT_EPG_FETCH_LIMIT listings; with no service, EPG repository and cache are null.
            fetchMergedLiveEpgListings(
                client,
                session,
                stream,
                TV_GUIDE_SHORT_EPG_FETCH_LIMIT,
                service?.epgRepository,
                service?.epgCache,
            )
        }.getOrNull()
    }
}
