package com.valtenix.tv.catalog

import com.valtenix.shared.model.UserSession
import com.valtenix.shared.model.XtreamLiveStream
import com.valtenix.tv.TvEpgCache
import com.valtenix.tv.liveCatalogFingerprint
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class TvCatalogService {
    val epgCache: TvEpgCache
    private val epgScope: CoroutineScope
    private val epgPrefetchJobs: ConcurrentHashMap<String, Job>
    private val epgDeepenJobs: ConcurrentHashMap<String, Job>
    private val epgGroupBoostJobs: ConcurrentHashMap<String, Job>
    val playbackResourceGate: PlaybackResourceGate
    @Volatile
    private var bulkEpgSession: UserSession? = null
    @Volatile
    private var bulkEpgChannels: List<XtreamLiveStream> = emptyList()

    fun boostGroupEpgPrefetch(
        session: UserSession,
        groupCategory: String?,
        allChannels: List<XtreamLiveStream>,
        favoriteIds: Set<Int>,
    ) {
        val fp = liveCatalogFingerprint(session)
        val groupChannels = filterChannelsForGroup(allChannels, groupCategory, favoriteIds)
        if (groupChannels.isEmpty()) return
        val groupKey = groupCategory ?: "all"
        val boostKey = "$fp\u0001$groupKey"
        // A job that is still running for the same catalog and group makes a repeat boost a no-op;
        // a finished job that was not yet removed does not block a new one.
        if (epgGroupBoostJobs[boostKey]?.isActive == true) return
        epgGroupBoostJobs[boostKey] = epgScope.launch {
            try {
                playbackResourceGate.awaitLivePlaybackSettleComplete()
                val pending = groupChannels.filter { !epgCache.hasLiveBrowseDepthStored(fp, it.stream_id) }
                if (pending.isEmpty()) {
                    epgLog { "group boost skip — complete group=${groupCategory ?: "all"} fp=$fp" }
                    return@launch
                }
                epgLog {
                    "group boost start: ${pending.size}/${groupChannels.size} pending group=${groupCategory ?: "all"} fp=$fp"
                }
                // The total is at least the group size, so progress still has a sane denominator
                // when no bulk catalog was recorded.
                val totalCatalog = bulkEpgChannels.size.coerceAtLeast(groupChannels.size)
                // Progress starts from channels already stored across the whole bulk list, so the
                // shared progress count continues rather than restarting at zero.
                val baseProcessed = bulkEpgChannels.count { epgCache.hasLiveBrowseDepthStored(fp, it.stream_id) }
                prefetchStartupShortEpg(session, pending, fp, totalCatalog, baseProcessed, broadcastProgress = true)
                epgLog { "group boost done group=${groupCategory ?: "all"} fp=$fp" }
                epgCache.notifyUpdated()
            } finally {
                // Removing in finally lets a later call start a new boost even when this one fails
                // or is cancelled.
                epgGroupBoostJobs.remove(boostKey)
            }
        }
    }

    fun resumeIncompleteBulkEpg(reason: String) {
        // Only overlay-triggered resumes are held back while live playback defers full-catalog
        // EPG; other reasons always go through.
        if (playbackResourceGate.shouldDeferFullCatalogEpgWhileLive() && reason.contains("overlay", true)) {
            epgLog { "bulk short-EPG resume skipped ($reason) — live LOW defer" }
            return
        }
        resumeBulkEpgIfNeeded(reason)
    }

    private fun resumeBulkEpgIfNeeded(reason: String) {
        val session = bulkEpgSession ?: return
        val channels = bulkEpgChannels
        if (channels.isEmpty()) return
        val fp = liveCatalogFingerprint(session)
        // Skips when the bulk prefetch for this fingerprint is still running, so two bulk passes
        // do not overlap.
        if (epgPrefetchJobs[fp]?.isActive == true) return
        epgScope.launch {
            ensureBulkShortEpgComplete(session, channels, fp)
        }
    }

    private fun scheduleLiveBrowseEpgDeepen(session: UserSession, channels: List<XtreamLiveStream>, fp: String) {
        if (epgDeepenJobs[fp]?.isActive == true) return
        // Held at least 1 so a ratio over an empty list never divides by zero.
        val total = channels.size.coerceAtLeast(1)
        epgDeepenJobs[fp] = epgScope.launch {
            try {
                // Wait for live playback to settle before deepening the EPG.
                playbackResourceGate.awaitLivePlaybackSettleComplete()
                prefetchLiveBrowseEpgDepth(session, channels, fp)
            } finally {
                epgDeepenJobs.remove(fp)
            }
        }
    }

}
