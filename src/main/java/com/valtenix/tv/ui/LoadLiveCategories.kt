package com.valtenix.tv.ui

import androidx.compose.runtime.MutableState
import com.valtenix.common.ui.liveCategoriesWithTvChannels
import com.valtenix.shared.model.UserSession
import com.valtenix.shared.model.XtreamCategory
import com.valtenix.shared.network.XtreamApiClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Loads the live categories from the server, filters them through [liveCategoriesWithTvChannels]
 * and writes them to [outLiveCategories]; on failure it writes an empty list.
 */
internal suspend fun loadLiveCategories(
    session: UserSession,
    outLiveCategories: MutableState<List<XtreamCategory>>
) {
    try {
        // A new client is built on every call, so nothing is shared between loads.
        val api = XtreamApiClient()
        val raw = api.getLiveCategories(session)
        // Streams are fetched after categories. If either request throws, the catch block runs and
        // no partial result is written.
        val streams = api.getLiveStreams(session)
        // Only the first element of the pair returned by the filter is kept.
        val filtered = liveCategoriesWithTvChannels(raw, streams).first
        // The state is written on the main thread so that Compose observes the change safely.
        withContext(Dispatchers.Main) {
            outLiveCategories.value = filtered
        }
    } catch (e: Exception) {
        withContext(Dispatchers.Main) {
            // On any failure the list is cleared, so stale categories from an earlier session
            // never remain.
            outLiveCategories.value = emptyList()
        }
    }
}
