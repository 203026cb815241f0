/*
 * Backfills short EPG listings for one live channel during a bulk prefetch, holding both the
 * caller's semaphore permit and a panel HTTP permit. Fetched listings are cached in memory without
 * notification and then persisted, and a failed fetch is dropped. Every call, whether it fetched
 * or skipped, bumps the shared completed counter and reports progress.
 */
package com.valtenix.tv.catalog

import com.valtenix.shared.model.UserSession
import com.valtenix.shared.model.XtreamLiveStream
import com.valtenix.tv.ui.fetchMergedLiveEpgListings
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

internal suspend fun TvCatalogService.prefetchFullShortEpgChannel(
    sem: Semaphore,
    lock: Any,
    fp: String,
    stream: XtreamLiveStream,
    session: UserSession,
    completed: Ref.IntRef,
    total: Int,
) {
    sem.withPermit {
        playbackResourceGate.withPanelHttpPermit {
            playbackResourceGate.epgPrefetchYield()
            // Skip the request when the stored listings need no backfill.
            if (!epgCache.needsBackfillStored(fp, stream)) return@withPanelHttpPermit
            val listings = runCatching {
                fetchMergedLiveEpgListings(api, session, stream, 36, epgRepository, epgCache)
            }.getOrNull()
            if (listings != null) {
                epgCache.put(fp, stream.stream_id, listings, notify = false)
                epgCache.persist(fp, stream.stream_id, listings)
            }
        }
        synchronized(lock) {
            // The lock is needed because calls run concurrently, and the cap keeps reported
            // progress from ever passing total.
            completed.element = (completed.element + 1).coerceAtMost(total)
            updateBackgroundEpgProgress(completed.element, total)
        }
    }
}
