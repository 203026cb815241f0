/*
 * Prefetches the EPG for one live channel inside a semaphore permit: it waits for live playback to
 * settle, yields, runs the fetch under a panel HTTP permit, then counts the channel done under the
 * shared lock.
 */
package com.valtenix.tv.catalog

import com.valtenix.shared.model.UserSession
import com.valtenix.shared.model.XtreamLiveStream
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

internal suspend fun TvCatalogService.prefetchChannel(
    scope: CoroutineScope,
    sem: Semaphore,
    onChannelDone: (suspend () -> Unit)?,
    lock: Any,
    startupMode: Boolean,
    completed: Ref.IntRef,
    pending: List<XtreamLiveStream>,
    fp: String,
    stream: XtreamLiveStream,
    session: UserSession,
    progressBase: Int,
    progressTotal: Int,
) {
    sem.withPermit {
        playbackResourceGate.awaitLivePlaybackSettleComplete()
        val fetchBlock =
            epgFetchBlock(this, fp, stream, scope, session)
        playbackResourceGate.epgPrefetchYield()
        playbackResourceGate.withPanelHttpPermit {
            fetchBlock()
        }
        onChannelDone?.invoke()
        val count = synchronized(lock) {
            // The cap keeps the shared count from passing the size of the pending list, even if
            // more calls finish than channels are listed.
            completed.element = (completed.element + 1).coerceAtMost(pending.size)
            // Progress is offset by progressBase and capped as well, e.g. base 10, count 3 and
            // total 12 give 12, not 13.
            val done = (progressBase + completed.element).coerceAtMost(progressTotal)
            updateBackgroundEpgProgress(done, progressTotal)
            completed.element
        }
        // Notify the cache every few channels, and once the last channel is done; the count is
        // the one this channel reached under the lock.
        val notifyEvery = if (startupMode) 6 else 24
        // In startup mode with 14 pending channels, the counts 6, 12 and 14 notify the cache.
        if (count % notifyEvery == 0 || count == pending.size) {
            epgCache.notifyUpdated()
        }
    }
}
