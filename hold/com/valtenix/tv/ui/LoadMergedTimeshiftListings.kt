package com.valtenix.tv.ui

import com.valtenix.shared.model.XtreamEpgListing
import com.valtenix.shared.model.XtreamLiveStream
import com.valtenix.shared.network.XtreamApiClient

/**
 * Fetches merged guide listings with a window of 36, far shorter than the deep guide's 192.
 */
private suspend fun TvLiveScreenActions.loadMergedTimeshiftListings(ch: XtreamLiveStream): List<XtreamEpgListing> =
    fetchMergedLiveEpgListings(
        XtreamApiClient(),
        session,
        ch,
        36,
        catalogService?.epgRepository,
        catalogService?.epgCache,
    )
