/*
 * Runs the single-channel listings load from CurrentProgrammeFetch inside
 * withOptionalPanelHttpBudget, so each panel fetch goes through that wrapper.
 */
package com.valtenix.tv.ui

import com.valtenix.shared.model.UserSession
import com.valtenix.shared.model.XtreamEpgListing
import com.valtenix.shared.model.XtreamLiveStream
import com.valtenix.shared.network.XtreamApiClient
import com.valtenix.tv.catalog.TvCatalogService

internal class PanelListingsBudgetedFetch(
    private val catalogService: TvCatalogService?,
    private val api: XtreamApiClient,
    private val session: UserSession,
    private val ch: XtreamLiveStream,
) {
    /**
     * The same nullable catalogService reaches both the wrapper and the inner fetch, so a missing
     * service means no budget and no cache.
     */
    suspend fun fetch(): List<XtreamEpgListing>? = withOptionalPanelHttpBudget(catalogService) {
        CurrentProgrammeFetch(api, session, ch, catalogService).fetch()
    }
}
