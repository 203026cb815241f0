/*
 * Bundles one channel with its session and API client so that a single suspend call loads that
 * channel's listings through loadLiveCurrentProgrammeForChannel.
 */
package com.valtenix.tv.ui

import com.valtenix.shared.model.UserSession
import com.valtenix.shared.model.XtreamEpgListing
import com.valtenix.shared.model.XtreamLiveStream
import com.valtenix.shared.network.XtreamApiClient
import com.valtenix.tv.catalog.TvCatalogService

internal class CurrentProgrammeFetch(
    private val api: XtreamApiClient,
    private val session: UserSession,
    private val ch: XtreamLiveStream,
    private val catalogService: TvCatalogService?,
) {
    /**
     * A null catalogService makes the cache argument null, and the result is returned unchanged,
     * including null.
     */
    suspend fun fetch(): List<XtreamEpgListing>? =
        loadLiveCurrentProgrammeForChannel(
            api,
            session,
            ch,
            catalogService?.epgCache,
        )
}
