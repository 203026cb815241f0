package com.valtenix.tv.ui

import com.valtenix.shared.model.XtreamEpgListing
import com.valtenix.shared.model.XtreamLiveStream
import com.valtenix.shared.network.XtreamApiClient

/**
 * Any failure yields null instead of throwing, so the deep guide can load without blocking the
 * caller.
 */
private suspend fun TvLiveScreenActions.loadDeepGuideListings(client: XtreamApiClient, stream: XtreamLiveStream) =
    runCatching { fetchMergedLiveEpgListings(client, session, stream, 192, catalogService?.epgRepository, catalogService?.epgCache) }.getOrNull()
