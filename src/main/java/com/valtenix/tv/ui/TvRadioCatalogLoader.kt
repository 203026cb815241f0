/*
 * Loads the radio catalog into Compose state, using the catalog service when one is given and
 * otherwise fetching the full live catalog directly and keeping only its radio part. The fetch
 * runs on the caller's coroutine context, and each state write is switched to the main dispatcher.
 * On failure an error message is set and both lists are emptied. The loading flag is cleared in
 * the finally block whether the load succeeds or fails.
 */
package com.valtenix.tv.ui

import androidx.compose.runtime.MutableState

import com.valtenix.common.net.NetworkReadiness
import com.valtenix.common.ui.splitLiveCatalog
import com.valtenix.shared.model.UserSession
import com.valtenix.shared.model.XtreamCategory
import com.valtenix.shared.model.XtreamLiveStream
import com.valtenix.shared.network.XtreamApiClient
import com.valtenix.tv.catalog.TvCatalogService

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun loadRadioCatalog(
    service: TvCatalogService?,
    session: UserSession,
    categories: MutableState<List<XtreamCategory>>,
    allStations: MutableState<List<XtreamLiveStream>>,
    catalogError: MutableState<String?>,
    catalogLoading: MutableState<Boolean>,
) {
    try {
        // Without a service or a cached radio catalog, fetch the live catalog and split out radio
        val (cats, radio) = service?.ensureRadioCatalog(session) ?: run {
            val api = XtreamApiClient()
            val liveCategories = api.getLiveCategories(session)
            val liveStreams = api.getLiveStreams(session)
            // splitLiveCatalog separates the radio categories and channels from the full live
            // lists, and only the radio half is kept as the pair.
            val split = splitLiveCatalog(liveCategories, liveStreams)
            split.radioCategories to split.radioChannels
        }
        withContext(Dispatchers.Main) {
            applyRadioCatalog(cats, radio, categories, allStations)
        }
    } catch (e: Exception) {
        withContext(Dispatchers.Main) {
            // The lists are emptied so stations from an earlier successful load are not shown
            // alongside the error.
            applyCatalogError(e, catalogError, categories, allStations)
        }
    } finally {
        // This runs after either the success path or the catch, so the loading indicator is turned
        // off in both cases.
        withContext(Dispatchers.Main) {
            setCatalogLoading(catalogLoading)
        }
    }
}

private fun applyRadioCatalog(
    cats: List<XtreamCategory>,
    radio: List<XtreamLiveStream>,
    categories: MutableState<List<XtreamCategory>>,
    allStations: MutableState<List<XtreamLiveStream>>,
) {
    categories.value = cats
    allStations.value = radio
}

private fun applyCatalogError(
    e: Exception,
    catalogError: MutableState<String?>,
    categories: MutableState<List<XtreamCategory>>,
    allStations: MutableState<List<XtreamLiveStream>>,
) {
    catalogError.value = NetworkReadiness.userMessage(e)
    categories.value = emptyList()
    allStations.value = emptyList()
}

private fun setCatalogLoading(catalogLoading: MutableState<Boolean>) {
    catalogLoading.value = false
}
