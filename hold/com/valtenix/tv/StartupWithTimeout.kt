package com.valtenix.tv

import com.valtenix.shared.model.UserSession
import com.valtenix.tv.catalog.TvCatalogService
import kotlinx.coroutines.withTimeoutOrNull

private suspend fun startupWithTimeout(
        catalogService: TvCatalogService,
        session: UserSession,
        startupPrefs: Triple<Int?, String?, Set<Int>>,
        defaultLiveGroupId: String
    ) {
        // Gives live startup 45 seconds; settled is true only if startLiveSession returned within
        // that window.
        val settled = withTimeoutOrNull(45_000L) {
            startLiveSession(catalogService, session, startupPrefs, defaultLiveGroupId)
            true
        }
        // Timed out: release the startup gate anyway
        if (settled != true) {
            // Timeout or failure to settle still opens the startup gate, so waiters are not
            // blocked forever.
            catalogService.markStartupReady()
        }
    }
