package com.valtenix.tv.catalog

import com.valtenix.shared.model.UserSession
import com.valtenix.shared.model.XtreamLiveStream
import com.valtenix.tv.ui.ForwardEpgFetchMode
import com.valtenix.tv.ui.fetchForwardLiveEpgListings
import kotlinx.coroutines.CoroutineScope

/** One startup pass: skip streams whose live-browse depth is already stored; otherwise fetch forward listings, ignoring failures. */
internal suspend fun CoroutineScope.fetchLiveBrowseEpgUnlessStored(
    service: TvCatalogService,
    fp: String,
    ch: XtreamLiveStream,
    session: UserSession,
) {
    // A stored live-browse depth for this fingerprint and stream makes the network call redundant,
    // so repeated startups skip it.
    if (service.epgCache.hasLiveBrowseDepthStored(fp, ch.stream_id)) return
    // runCatching discards failures so one bad stream cannot abort the pass, but it also swallows
    // cancellation.
    runCatching {
        // The Result is discarded: this pass neither reports nor retries a failed stream, and the
        // cache is handed in as an argument.
        fetchForwardLiveEpgListings(
            service.api,
            session,
            ch,
            ForwardEpgFetchMode.LiveBrowse,
            service.epgCache,
        )
    }
}

/**
 * The startup fetch for [ch] as a block, so [prefetchChannel] can run it under the panel HTTP
 * permit.
 */
internal fun epgFetchBlock(
    service: TvCatalogService,
    fp: String,
    ch: XtreamLiveStream,
    scope: CoroutineScope,
    session: UserSession,
): suspend () -> Unit = {
    runStartupShortEpgFetch { scope.fetchLiveBrowseEpgUnlessStored(service, fp, ch, session) }
}
