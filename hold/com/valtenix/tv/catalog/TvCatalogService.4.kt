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
    private val epgScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val epgPrefetchJobs = ConcurrentHashMap<String, Job>()
    @Volatile internal var bulkEpgSession: UserSession? = null
    @Volatile internal var bulkEpgChannels: List<XtreamLiveStream>? = null

    internal fun startCurrentProgrammeLoad(session: UserSession, channels: List<XtreamLiveStream>) {
        val fp = session.liveCatalogFingerprint()
        // At most one bulk pass runs per catalog fingerprint; a second call while the job is
        // active is ignored.
        if (epgPrefetchJobs[fp]?.isActive == true) return
        if (playbackResourceGate.shouldDeferFullCatalogEpgWhileLive()) {
            epgLog { "bulk short-EPG skip start while live on LOW fp=$fp" }
            return
        }
        // Duplicate stream_id entries are dropped so each channel is fetched and counted once.
        val norm = channels.distinctBy { it.stream_id }
        bulkEpgSession = session
        bulkEpgChannels = norm
        // Clamped to 1 so progress and the expected channel count never use zero, even for an
        // empty channel list.
        val total = norm.size.coerceAtLeast(1)
        epgLog { "bulk short-EPG start: $total channels fp=$fp" }
        val job = epgScope.launch {
            // The gate is checked again after settling, because playback may have started or
            // degraded while waiting.
            playbackResourceGate.awaitLivePlaybackSettleComplete()
            if (playbackResourceGate.shouldDeferFullCatalogEpgWhileLive()) {
                epgLog { "bulk short-EPG aborted after settle \u2014 live LOW fp=$fp" }
                epgPrefetchJobs.remove(fp)
                return@launch
            }
            val done = norm.count { epgCache.hasLiveBrowseDepthStored(fp, it.stream_id) }
            updateBackgroundEpgProgress(done, total)
            epgLog { "bulk short-EPG pending: ${total - done}/$total fp=$fp" }
            // Cache trimming stays off for the whole pass and retries, so stored entries are not
            // evicted before the pass completes; the finally block turns it back on.
            epgCache.trimSuspended = true
            try {
                prefetchStartupShortEpg(session, norm, fp, total, done, false)
                // Each retry waits 3 seconds and refetches only channels still lacking stored
                // depth; done is recomputed, e.g. 100 total with 20 pending reports 80.
                repeat(epgBulkRetryPasses()) { attempt ->
                    delay(3_000)
                    val pending = norm.filter { !epgCache.hasLiveBrowseDepthStored(fp, it.stream_id) }
                    if (pending.isEmpty()) return@repeat
                    epgLog { "bulk short-EPG retry ${attempt + 1}: ${pending.size} channels pending" }
                    prefetchStartupShortEpg(session, pending, fp, total, total - pending.size, false)
                }
            } finally {
                epgCache.trimSuspended = false
                epgPrefetchJobs.remove(fp)
                finishBulkEpgPass(fp, norm, "pass finished")
            }
        }
        // The job is registered after launch, so the check above cannot see a job that has not
        // been stored yet.
        epgPrefetchJobs[fp] = job
    }

    private fun finishBulkEpgPass(fp: String, norm: List<XtreamLiveStream>, reason: String) {
        val total = norm.size.coerceAtLeast(1)
        epgScope.launch {
            val done = norm.count { epgCache.hasLiveBrowseDepthStored(fp, it.stream_id) }
            updateBackgroundEpgProgress(done, total)
            epgCache.complete(groupId = fp, expectedChannels = total)
            // complete may leave another group current, and then the cached metadata of that group
            // is kept.
            if (epgCache.currentGroupId != fp) {
                epgLog { "bulk short-EPG keep cached meta stem group=${epgCache.currentGroupId} fp=$fp" }
            } else {
                epgLog { "bulk short-EPG cache meta updated group=$fp" }
            }
            epgLog { "bulk short-EPG $reason fp=$fp depth=$done/$total" }
        }
    }
}
