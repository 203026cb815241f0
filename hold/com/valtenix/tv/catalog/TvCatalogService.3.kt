package com.valtenix.tv.catalog

import com.valtenix.shared.model.UserSession
import com.valtenix.shared.model.XtreamLiveStream
import com.valtenix.tv.TvEpgCache
import com.valtenix.tv.liveCatalogFingerprint
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class TvCatalogService(
    val epgCache: TvEpgCache,
    val playbackResourceGate: PlaybackResourceGate,
) {
    private val epgScope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    @Volatile
    internal var bulkEpgSession: UserSession? = null

    @Volatile
    internal var bulkEpgChannels: List<XtreamLiveStream>? = null

    private val epgPrefetchJobs = ConcurrentHashMap<String, Job>()

    /**
     * Background bulk EPG in two priority phases:
     * 1) active group + favorites first,
     * 2) remaining channels sequentially after phase 1 completes.
     */
    fun startPrioritizedEpgPrefetch(
        session: UserSession,
        channels: List<XtreamLiveStream>,
        startingGroupCategory: String?,
        favoriteIds: Set<Int>,
    ) {
        val fp = session.liveCatalogFingerprint()
        val existing = epgPrefetchJobs[fp]
        // A prefetch still running for the same catalog fingerprint wins; a second call is dropped
        // rather than starting a parallel pass.
        if (existing?.isActive == true) {
            return
        }
        // Duplicate stream ids collapse to the first occurrence so progress counts and phase
        // splits see each channel once.
        val distinct = channels.distinctBy { it.stream_id }
        // Phase 1: only the browsed group (+ favorites).
        val phase1 = filterChannelsForGroup(distinct, startingGroupCategory, favoriteIds)
        val phase1Ids = phase1.map { it.stream_id }.toSet()
        // Phase 2 is everything outside phase 1, so the two phases never fetch the same channel
        // twice.
        val phase2 = distinct.filter { it.stream_id !in phase1Ids }
        bulkEpgSession = session
        bulkEpgChannels = distinct
        // Floored at 1 so an empty channel list never yields a zero progress denominator.
        val total = distinct.size.coerceAtLeast(1)
        epgLog {
            "phase1 group EPG start: ${phase1.size} channels group=${startingGroupCategory ?: "all"} rest=${phase2.size} fp=$fp"
        }
        epgPrefetchJobs[fp] = epgScope.launch {
            playbackResourceGate.awaitLivePlaybackSettleComplete()
            // Channels already stored at browse depth count as done, so a restarted pass resumes
            // its progress bar instead of starting at zero.
            var completed = distinct.count { epgCache.hasLiveBrowseDepthStored(fp, it.stream_id) }
            updateBackgroundEpgProgress(completed, total)
            // Cache trimming stays off for the whole pass and is restored in finally, even on
            // cancellation or failure.
            epgCache.setTrimSuspended(true)
            try {
                runPrioritizedEpgPhase(session, phase1, distinct, fp, total, completed, replaceUi = true, phaseLabel = "phase1-group")
                epgLog { "phase1 group EPG done group=${startingGroupCategory ?: "all"} fp=$fp" }
                epgCache.notifyUpdated()
                if (phase2.isNotEmpty()) {
                    if (playbackResourceGate.shouldDeferFullCatalogEpgWhileLive()) {
                        epgLog {
                            "phase2 background EPG skip while live on LOW: " +
                                "${phase2.size} channels deferred fp=$fp"
                        }
                    } else {
                        epgLog { "phase2 background EPG start: ${phase2.size} channels fp=$fp" }
                        // Recounted because phase 1 has stored more entries since the first count.
                        completed = distinct.count { epgCache.hasLiveBrowseDepthStored(fp, it.stream_id) }
                        runPrioritizedEpgPhase(session, phase2, distinct, fp, total, completed, replaceUi = false, phaseLabel = "phase2-rest")
                        epgLog { "phase2 background EPG pass finished fp=$fp" }
                    }
                }
                // While phase 2 is deferred for live playback, retries cover only phase 1 so
                // deferred channels are not fetched through the back door.
                val retryUniverse = if (playbackResourceGate.shouldDeferFullCatalogEpgWhileLive()) {
                    phase1
                } else {
                    distinct
                }
                repeat(epgBulkRetryPasses()) { pass ->
                    delay(3_000L)
                    val remaining = retryUniverse.filterNot { channel ->
                        epgCache.hasLiveBrowseDepthStored(fp, channel.stream_id)
                    }
                    if (remaining.isEmpty()) {
                        // Only this pass is skipped; later passes still wait their delay and
                        // re-check.
                        return@repeat
                    }
                    epgLog { "bulk short-EPG retry ${pass + 1}: ${remaining.size} channels pending" }
                    prefetchStartupShortEpg(
                        session = session,
                        channels = remaining,
                        fp = fp,
                        total = total,
                        completedCount = total - remaining.size,
                        replaceUi = false,
                    )
                }
            } finally {
                epgCache.setTrimSuspended(false)
                // Removing the job lets the next call for this fingerprint start a fresh pass.
                epgPrefetchJobs.remove(fp)
                finishBulkEpgPass(fp, distinct, "pass finished")
            }
        }
    }

}
