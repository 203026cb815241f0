/*
 * Starts one child coroutine per stream, until the scope stops being active, to load and apply
 * each stream's listings, and a shared semaphore throttles them. Because of coroutineScope,
 * launchAll suspends until every launched job finishes, and under structured concurrency one
 * failing job cancels its siblings.
 */
package com.valtenix.tv.ui

import com.valtenix.shared.model.UserSession
import com.valtenix.shared.model.XtreamLiveStream
import com.valtenix.shared.network.XtreamApiClient
import com.valtenix.tv.catalog.TvCatalogService
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore

internal class StreamEpgLauncher(
    private val catalogService: TvCatalogService?,
    private val streams: List<XtreamLiveStream>,
    private val session: UserSession,
    private val controller: TvLiveScreenController,
    private val client: XtreamApiClient,
) {
    /**
     * Semaphore throws on a cap below 1, so epgParallelCap must return at least 1.
     */
    suspend fun launchAll() = coroutineScope {
        // Every launched job shares this semaphore, so at most the cap's worth of streams fetch at
        // once.
        val sem = Semaphore(epgParallelCap(catalogService))
        for (ch in streams) {
            // Once the scope is cancelled, no more jobs are launched; jobs already started run on
            // or are cancelled with the scope.
            if (!isActive) break
            launch {
                // Passing this hands the job its own scope, which it checks before it applies
                // results.
                StreamEpgPermitJob(sem, catalogService, session, controller, ch, client).run(this)
            }
        }
    }
}
