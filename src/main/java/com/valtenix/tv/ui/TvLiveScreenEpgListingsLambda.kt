package com.valtenix.tv.ui

import com.valtenix.shared.model.UserSession
import com.valtenix.shared.model.XtreamEpgListing
import com.valtenix.shared.model.XtreamLiveStream
import com.valtenix.shared.network.XtreamApiClient
import com.valtenix.tv.catalog.TvCatalogService
import kotlinx.coroutines.CoroutineScope

/** Runs the channel EPG fetch inside the optional panel HTTP budget. */
internal class TvLiveScreenEpgListingsLambda(
    private val client: XtreamApiClient,
    private val session: UserSession,
    private val stream: XtreamLiveStream,
    private val service: TvCatalogService?,
) {
    /**
     * The IO scope passed in becomes the receiver for the inner load; a null service still runs
     * the fetch, with no panel budget applied.
     */
    suspend operator fun invoke(receiver: CoroutineScope): List<XtreamEpgListing>? = withOptionalPanelHttpBudget(service) {
        TvLiveScreenEpgListingsResultLambda(receiver, client, session, stream, service).invoke()
    }
}
