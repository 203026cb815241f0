package com.valtenix.tv.ui

import androidx.compose.runtime.MutableState

import com.valtenix.shared.isTvChannel
import com.valtenix.shared.model.UserSession
import com.valtenix.shared.model.XtreamCategory
import com.valtenix.shared.model.XtreamLiveStream
import com.valtenix.shared.network.XtreamApiClient
import com.valtenix.tv.catalog.TvCatalogService

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun loadCatchupCatalog(
    catalogService: TvCatalogService?,
    session: UserSession,
    categories: MutableState<List<XtreamCategory>>,
    archival: MutableState<List<XtreamLiveStream>>,
    loading: MutableState<Boolean>,
) {
    try {
        val (catsRaw, streamsRaw) = catalogService?.ensureLiveCatalog(session)
            ?: run {
                val api = XtreamApiClient()
                api.getLiveCategories(session) to api.getLiveStreams(session)
            }
        // Category ids are trimmed on both sides so padded ids from the server still match the
        // stream counts.
        val catsTrimmed = catsRaw.map { it.copy(category_id = it.category_id.trim()) }
        val all = streamsRaw
            .filter { isTvChannel(it) }
            .map { it.copy(category_id = it.category_id.trim()) }
            .filter { it.hasTimeshift() }
        // Only categories with at least one timeshift channel stay; a category absent from the
        // counts counts as zero.
        val counts = all.groupingBy { it.category_id }.eachCount()
        val catsWithArchive = catsTrimmed.filter { (counts[it.category_id] ?: 0) > 0 }
        // State is written on the main thread, categories and streams together, before the full
        // EPG load starts.
        withContext(Dispatchers.Main) {
            categories.value = catsWithArchive
            archival.value = all
        }
        // The EPG fetch runs after the lists are published so the catalog appears without waiting
        // for it.
        catalogService?.loadFullEpgForCatchup(session, all)
    } catch (e: Exception) {
        // On failure show an empty catch-up list instead of stale data
        withContext(Dispatchers.Main) {
            categories.value = emptyList()
            archival.value = emptyList()
        }
    } finally {
        // Loading is cleared on success and on failure alike.
        withContext(Dispatchers.Main) { loading.value = false }
    }
}
