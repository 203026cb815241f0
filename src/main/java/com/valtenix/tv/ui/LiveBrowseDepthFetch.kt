package com.valtenix.tv.ui

import com.valtenix.shared.model.UserSession
import com.valtenix.shared.model.XtreamEpgListing
import com.valtenix.shared.model.XtreamLiveStream
import com.valtenix.shared.network.XtreamApiClient
import com.valtenix.tv.catalog.TvCatalogService
import kotlin.coroutines.cancellation.CancellationException

/**
 * Wraps the per-channel EPG load so that any failure becomes null instead of propagating to the
 * permit job.
 */
internal class LiveBrowseDepthFetch(
    private val client: XtreamApiClient,
    private val session: UserSession,
    private val stream: XtreamLiveStream,
    private val service: TvCatalogService?,
) {
    /** A cancelled load is not a failure: its cancellation is thrown on rather than read as null. */
    suspend operator fun invoke(): List<XtreamEpgListing>? = runCatching {
        // With no service, the load gets a null cache. Any other failure, a network error
        // included, yields null, the same as a load that returns null.
        loadLiveBrowseEpgForChannel(client, session, stream, service?.epgCache)
    }.onFailure { if (it is CancellationException) throw it }.getOrNull()
}
