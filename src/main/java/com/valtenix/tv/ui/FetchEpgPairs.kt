/*
 * Pairs each channel id in a slice with its picked short-EPG listing, returning only after every
 * request in the shared coroutineScope has finished.
 */
package com.valtenix.tv.ui

import com.valtenix.common.ui.pickShortEpgListing
import com.valtenix.shared.model.UserSession
import com.valtenix.shared.model.XtreamEpgListing
import com.valtenix.shared.network.XtreamApiClient
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

/**
 * Fetches one short-EPG request per channel concurrently; a failed request yields a null listing.
 */
private suspend fun fetchEpgPairs(
    slice: List<Int>,
    api: XtreamApiClient,
    session: UserSession,
): List<Pair<Int, XtreamEpgListing?>> = coroutineScope {
    // The result keeps the slice's order, since awaitAll returns values in the order of the
    // deferred list, not completion order.
    slice.map { id ->
        async {
            val listing = try {
                val ep = api.getShortEpg(session, id.toString(), 6)
                pickShortEpgListing(ep.epg_listings)
            } catch (e: Exception) {
                null
            }
            id to listing
        }
    }.awaitAll()
}
