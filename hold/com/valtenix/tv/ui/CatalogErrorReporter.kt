package com.valtenix.tv.ui

import com.valtenix.common.net.NetworkReadiness
import kotlinx.coroutines.CoroutineScope

/** Shows a user-facing message for a failed catalog load. */
internal class CatalogErrorReporter(
    private val controller: TvLiveScreenController,
    private val e: Exception,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The exception becomes a user-facing message rather than being shown raw; the scope is
        // unused.
        controller.catalogError = NetworkReadiness.userMessage(e, true)
    }
}
