package com.valtenix.tv.catalog

import com.valtenix.common.device.DeviceResourceProfile
import com.valtenix.shared.model.UserSession
import com.valtenix.shared.model.XtreamLiveStream
import com.valtenix.tv.TvEpgCache
import com.valtenix.tv.epg.TvEpgRepository
import com.valtenix.tv.liveCatalogFingerprint
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import timber.log.Timber

class TvCatalogService(
    private val deviceProfile: DeviceResourceProfile,
    private val epgRepository: TvEpgRepository?,
    val epgCache: TvEpgCache,
    private val playbackResourceGate: PlaybackResourceGate,
    private val epgScope: CoroutineScope,
) {
    private val fullEpgJobs = ConcurrentHashMap<String, Job>()

    private suspend fun prefetchStartupShortEpg(
        session: UserSession,
        channels: List<XtreamLiveStream>,
        fingerprint: String,
        progressTotal: Int = channels.size,
        progressBase: Int = 0,
        startupMode: Boolean = false,
        onChannelDone: (suspend () -> Unit)? = null,
    ) {
        // Startup takes every channel; otherwise only channels without stored browse depth.
        val pending = if (startupMode) {
            channels
        } else {
            channels.filterNot { epgCache.hasLiveBrowseDepthStored(fingerprint, it.stream_id) }
        }
        if (pending.isEmpty()) return
        // Waits for live playback to settle before starting network work.
        playbackResourceGate.awaitLivePlaybackSettleComplete()
        val parallelism = if (startupMode && !playbackResourceGate.shouldPauseBulkBackgroundWork()) {
            // At startup with bulk work not paused, parallelism is capped at the full-EPG limit; a
            // non-positive gate value falls back to that limit instead of stopping the prefetch.
            minOf(deviceProfile.epgParallelFull, playbackResourceGate.effectiveEpgParallelism().takeIf { it > 0 } ?: deviceProfile.epgParallelFull)
        } else {
            playbackResourceGate.effectiveEpgParallelism()
        }
        // A zero permit count would make the semaphore unusable, so no prefetch runs at all.
        if (parallelism <= 0) return
        val prefetchSemaphore = Semaphore(parallelism)
        val progressLock = Any()
        var completed = 0
        coroutineScope {
            pending.map { channel ->
                launch {
                    prefetchSemaphore.withPermit {
                        try {
                            epgRepository?.fetchShortEpg(session, fingerprint, channel)
                        } catch (expected: CancellationException) {
                            // Rethrown so cancelling the enclosing scope stops every channel; the
                            // generic catch below would otherwise swallow it.
                            throw expected
                        } catch (throwable: Throwable) {
                            // One failing channel is logged and skipped; progress still advances
                            // so the counter reaches the total.
                            Timber.w(throwable, "Short EPG failed for channel: %s", channel.name)
                        }
                        // Channels finish concurrently, so the shared counter is only bumped under
                        // the lock; each channel reports a distinct count.
                        val done = synchronized(progressLock) { ++completed }
                        updateBackgroundEpgProgress(progressBase + done, progressTotal)
                        onChannelDone?.invoke()
                    }
                }
            }
        }
    }

    private suspend fun prefetchLiveBrowseEpgDepth(
        session: UserSession,
        channels: List<XtreamLiveStream>,
        fingerprint: String,
    ) {
        prefetchStartupShortEpg(
            session = session,
            channels = channels,
            fingerprint = fingerprint,
        )
        epgCache.notifyUpdatedImmediate()
    }

    fun loadFullEpgForCatchup(session: UserSession, channels: List<XtreamLiveStream>) {
        // Marked active before any early return, even when no repository exists or nothing needs
        // importing.
        playbackResourceGate.setGuideOrCatchupUiActive(true)
        val fingerprint = liveCatalogFingerprint(session)
        val repo = epgRepository ?: return
        val needingImport = channels.distinctBy { it.stream_id }

        if (needingImport.isEmpty()) return
        // Only one full import per catalog fingerprint runs at a time; a repeat call while it is
        // active does nothing.
        if (fullEpgJobs[fingerprint]?.isActive == true) return

        // Coerced to at least 1 so progress never reports a zero total.
        val total = needingImport.size.coerceAtLeast(1)
        updateBackgroundEpgProgress(0, total)
        val job = epgScope.launch {
            try {
                // An import failure is swallowed here so the cache notification and short-EPG
                // fallback still run.
                runCatching {
                    repo.importXmlTv(
                        session = session,
                        channels = needingImport,
                    ) { processed, t ->
                        updateBackgroundEpgProgress(processed, t)
                    }
                }
                epgCache.notifyUpdated()

                startFullEpgShortFallback(session, needingImport, fingerprint)
            } finally {
                // Runs on success, failure or cancellation so a later call for this fingerprint
                // can start a new import, and progress ends at total/total.
                fullEpgJobs.remove(fingerprint)
                updateBackgroundEpgProgress(total, total)
            }
        }
        // Stored after launch; the finally block removes the entry when the job ends.
        fullEpgJobs[fingerprint] = job
    }

    private fun startFullEpgShortFallback(
        session: UserSession,
        needingImport: List<XtreamLiveStream>,
        fingerprint: String,
    ) {
        epgScope.launch {
            runCatching {
                prefetchFullShortEpgFallback(session, needingImport, fingerprint)
            }.onFailure { Timber.w(it, "Full EPG short fallback prefetch failed") }
        }
    }

    internal suspend fun prefetchFullShortEpgFallback(
        session: UserSession,
        needingImport: List<XtreamLiveStream>,
        fingerprint: String,
    ) {
        val total = needingImport.size.coerceAtLeast(1)
        var completed = 0
        // Permit count comes from the gate at call time.
        val fallbackSemaphore = Semaphore(playbackResourceGate.effectiveEpgParallelism())
        val progressLock = Any()
        coroutineScope {
            needingImport.map { channel ->
                launch {
                    fallbackSemaphore.withPermit {
                        try {
                            // Channels that already have browse depth stored are skipped but still
                            // count toward progress.
                            if (!epgCache.hasLiveBrowseDepthStored(fingerprint, channel.stream_id)) {
                                epgRepository?.fetchShortEpg(session, fingerprint, channel)
                            }
                        } catch (expected: CancellationException) {
                            throw expected
                        } catch (ignored: Throwable) {
                            // Per-channel failures shouldn't block the rest
                        } finally {
                            // In finally so skipped, failed and fetched channels all advance the
                            // count to total.
                            val done = synchronized(progressLock) { ++completed }
                            updateBackgroundEpgProgress(done, total)
                        }
                    }
                }
            }
        }
        epgCache.notifyUpdated()
    }

    /** Prefetch EPG for the given channels, deduplicated by stream id. */
    fun startEpgPrefetch(session: UserSession, channels: List<XtreamLiveStream>) {
        val needingFetch = channels.distinctBy { it.stream_id }
        if (needingFetch.isEmpty()) return

        startPrioritizedEpgPrefetch(session, needingFetch, null, emptySet())
    }

    private companion object
}
