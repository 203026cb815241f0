package com.valtenix.tv.ui

import android.content.Context
import com.valtenix.common.net.NetworkReadiness
import com.valtenix.shared.model.UserSession
import com.valtenix.tv.TvLiveCatalogCache
import com.valtenix.tv.catalog.TvCatalogService
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

suspend fun loadCatalogWithRetry(
    context: Context,
    catalogService: TvCatalogService?,
    session: UserSession,
    catalogCache: TvLiveCatalogCache,
    catalogReady: Ref.BooleanRef,
    controller: TvLiveScreenController,
) {
    // Every exception below, including from the readiness wait, ends in showCatalogError on the
    // main thread.
    try {
        NetworkReadiness.awaitOnline(context.applicationContext, maxWaitMs = 120_000)
        var lastError: Exception? = null
        // Up to 8 attempts; only network errors are retried.
        for (attempt in 1..8) {
            try {
                val (cats, ch) = if (catalogService != null) {
                    catalogService.ensureLiveCatalog(session)
                } else {
                    catalogCache.getTvIfMatch(session) ?: throw IllegalStateException("Live catalog not ready")
                }
                // The controller is written on the main thread, and catalogReady is set only after
                // both lists are assigned.
                // A successful load also clears any earlier error.
                withContext(Dispatchers.Main) {
                    controller.categories = cats
                    controller.allChannels = ch
                    controller.catalogError = null
                }
                catalogReady.element = true
                lastError = null
                break
            } catch (e: Exception) {
                // Non-network errors fail at once; the eighth network failure also stops retrying
                // and reaches the outer handler.
                if (!NetworkReadiness.isLikelyNetworkError(e) || attempt >= 8) {
                    throw e
                }
                // Between attempts the message says the app is waiting for the network.
                withContext(Dispatchers.Main) {
                    controller.catalogError = NetworkReadiness.userMessage(e, true)
                }
                lastError = e
                // Waits up to 15 seconds for connectivity, then pauses 3 seconds before the next
                // attempt.
                NetworkReadiness.awaitOnline(context.applicationContext, maxWaitMs = 15_000)
                delay(3_000)
            }
        }
        if (lastError != null) {
            throw lastError
        }
    } catch (e: Exception) {
        withContext(Dispatchers.Main) {
            showCatalogError(controller, e)
        }
    }
}
