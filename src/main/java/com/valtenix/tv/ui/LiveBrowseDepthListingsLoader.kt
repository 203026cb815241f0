package com.valtenix.tv.ui

import com.valtenix.shared.model.UserSession
import com.valtenix.shared.model.XtreamEpgListing
import com.valtenix.shared.model.XtreamLiveStream
import com.valtenix.shared.network.XtreamApiClient
import com.valtenix.tv.catalog.TvCatalogService

/** Runs the channel EPG fetch inside the optional panel HTTP budget. */
internal class LiveBrowseDepthListingsLoader(
    private val client: XtreamApiClient,
    private val session: UserSession,
    private val stream: XtreamLiveStream,
    private val service: TvCatalogService?,
) {
    /** A null service still runs the fetch, with no panel budget applied. */
    suspend operator fun invoke(): List<XtreamEpgListing>? = withOptionalPanelHttpBudget(service) {
        // A fresh LiveBrowseDepthFetch per call, so its null-on-failure result is what the budget
        // block returns.
        LiveBrowseDepthFetch(client, session, stream, service).invoke()
    }
}
