package com.valtenix.tv.ui

import com.valtenix.shared.model.UserSession
import com.valtenix.shared.model.XtreamEpgListing
import com.valtenix.shared.model.XtreamLiveStream
import com.valtenix.shared.network.XtreamApiClient
import com.valtenix.tv.catalog.TvCatalogService

/**
 * Loads the current-programme listing list for a single channel, run under the optional
 * panel HTTP budget.
 */
internal class CurrentProgrammeListingsLoader(
    private val catalogService: TvCatalogService?,
    private val api: XtreamApiClient,
    private val session: UserSession,
    private val ch: XtreamLiveStream
) {
    /**
     * With a null catalogService the listing load still runs, and the epg cache passed is null.
     */
    suspend fun load(): List<XtreamEpgListing>? = withOptionalPanelHttpBudget(catalogService) {
        loadLiveCurrentProgrammeForChannel(api, session, ch, catalogService?.epgCache)
    }
}
