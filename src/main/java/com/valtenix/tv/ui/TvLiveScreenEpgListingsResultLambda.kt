package com.valtenix.tv.ui

import com.valtenix.shared.model.UserSession
import com.valtenix.shared.model.XtreamEpgListing
import com.valtenix.shared.model.XtreamLiveStream
import com.valtenix.shared.network.XtreamApiClient
import com.valtenix.tv.catalog.TvCatalogService
import kotlinx.coroutines.CoroutineScope

/**
 * Wraps the per-channel EPG load so that any failure becomes null instead of propagating to the
 * permit job.
 */
internal class TvLiveScreenEpgListingsResultLambda(
    private val scope: CoroutineScope,
    private val client: XtreamApiClient,
    private val session: UserSession,
    private val stream: XtreamLiveStream,
    private val service: TvCatalogService?,
) {
    /**
     * runCatching also traps cancellation exceptions, so a cancelled load returns null rather than
     * throwing.
     */
    suspend operator fun invoke(): List<XtreamEpgListing>? = runCatching {
        loadLiveBrowseEpgForChannel(client, session, stream, service?.epgCache)
    }.getOrNull()
}
