/*
 * Starts one child coroutine per queued channel id, current-programme ids first and then depth
 * ids, and hands every load the same semaphore of parallel permits. Because coroutineScope waits
 * for its children, launchAll returns only when every launched load has finished or the scope is
 * cancelled.
 */
package com.valtenix.tv.ui

import com.valtenix.shared.model.UserSession
import com.valtenix.shared.network.XtreamApiClient
import com.valtenix.tv.catalog.TvCatalogService
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore

/**
 * Hands both EPG load queues to [kotlinx.coroutines.coroutineScope]'s [launch], gated by a single
 * [Semaphore] of [parallel] permits shared between current-programme and depth loaders.
 */
internal class ChannelEpgQueueLauncher(
    private val parallel: Int,
    private val currentQueue: List<Int>,
    private val depthQueue: List<Int>,
    private val controller: TvLiveScreenController,
    private val catalogService: TvCatalogService?,
    private val session: UserSession,
    private val api: XtreamApiClient
) {
    suspend fun launchAll() = coroutineScope {
        // A fresh semaphore for each call, so separate launchAll calls do not share permits. A
        // parallel value of zero or less makes the constructor throw.
        val sem = Semaphore(parallel)
        for (id in currentQueue) {
            // Stops queuing once the scope is cancelled. Loads already launched are cancelled
            // along with the scope.
            if (!isActive) break
            launch {
                loadCurrentEpg(sem, controller, catalogService, session, id, api)
            }
        }
        // Depth loads are launched once every current-programme load has been launched, without
        // waiting for those loads to finish.
        for (id in depthQueue) {
            if (!isActive) break
            launch {
                loadDepthEpg(sem, controller, catalogService, session, id, api)
            }
        }
    }
}
