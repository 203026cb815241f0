package com.valtenix.tv.catalog

import android.content.ComponentCallbacks2
import android.content.Context
import coil.Coil
import com.valtenix.common.device.DeviceResourceProfile
import com.valtenix.common.ui.LiveCatalogSplit
import com.valtenix.common.ui.splitLiveCatalog
import com.valtenix.shared.model.UserSession
import com.valtenix.shared.model.XtreamCategory
import com.valtenix.shared.model.XtreamLiveStream
import com.valtenix.shared.model.XtreamSeries
import com.valtenix.shared.model.XtreamVodStream
import com.valtenix.shared.network.XtreamApiClient
import com.valtenix.tv.TvEpgCache
import com.valtenix.tv.TvLiveCatalogCache
import com.valtenix.tv.liveCatalogFingerprint
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class TvCatalogService(
    private val appContext: Context?,
    private val api: XtreamApiClient,
    private val detailCache: XtreamDetailCache,
    private val extrasRepository: ExtrasCatalogRepository,
    private val epgCache: TvEpgCache,
    private val liveCatalogCache: TvLiveCatalogCache,
    private val deviceProfile: DeviceResourceProfile,
    private val playbackResourceGate: PlaybackResourceGate,
) {

    /**
     * SupervisorJob keeps one failed EPG or prefetch job from cancelling its siblings.
     */
    private val epgScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * These job maps are keyed by portal fingerprint, so there is at most one job of each kind per
     * portal.
     */
    private val iconPrefetchJobs = ConcurrentHashMap<String, Job>()
    private val epgPrefetchJobs = ConcurrentHashMap<String, Job>()
    private val epgGroupBoostJobs = ConcurrentHashMap<String, Job>()
    private val epgDeepenJobs = ConcurrentHashMap<String, Job>()
    private val fullEpgJobs = ConcurrentHashMap<String, Job>()
    @Volatile
    private var extrasPrefetchKey: String? = null
    @Volatile
    private var lastPortalFp: String? = null

    @Volatile private var bulkEpgSession: UserSession? = null

    @Volatile private var bulkEpgChannels: List<XtreamLiveStream> = emptyList()

    /**
     * vodCategoriesKey, vodCategories and vodStreams are read and written only under this lock.
     */
    private val vodCacheLock = Any()
    private var vodCategoriesKey: String? = null
    private var vodCategories: List<XtreamCategory> = emptyList()
    private val vodStreams = mutableMapOf<String, List<XtreamVodStream>>()

    /**
     * seriesCategoriesKey, seriesCategories and seriesByCategory are read and written only under
     * this lock.
     */
    private val seriesCacheLock = Any()
    private var seriesCategoriesKey: String? = null
    private var seriesCategories: List<XtreamCategory> = emptyList()
    private val seriesByCategory = mutableMapOf<String, List<XtreamSeries>>()

    private val _startupState = MutableStateFlow(StartupLoadState())

    fun startLiveBrowseEpgDeepen(session: UserSession, channels: List<XtreamLiveStream>) {
        val fp = liveCatalogFingerprint(session)
        // Duplicate stream ids are dropped so each channel is deepened once. An empty list
        // schedules nothing.
        val unique = channels.distinctBy { it.stream_id }
        if (unique.isEmpty()) return
        // While playback defers full-catalog EPG, only the first channels in list order are
        // deepened. The window is at least 8, so a profile window of 5 still deepens 8.
        val target = if (playbackResourceGate.shouldDeferFullCatalogEpgWhileLive()) {
            unique.take(
                deviceProfile.liveUiEpgWindow.coerceAtLeast(8),
            )
        } else {
            unique
        }
        scheduleLiveBrowseEpgDeepen(session, target, fp)
    }

    /**
     * Cancels full and deepen EPG work for the session's portal and frees in-memory EPG, catalog,
     * detail and image caches. A running bulk short-EPG job is left to continue.
     */
    suspend fun releaseMemoryForPlayback(session: UserSession) {
        val fp = liveCatalogFingerprint(session)
        // The bulk job's state is read before anything is cancelled. An active bulk job is
        // reported and left running; otherwise resumeBulkEpgIfNeeded may restart it.
        val bulkActive = epgPrefetchJobs[fp]?.isActive == true
        fullEpgJobs.remove(fp)?.cancel()
        epgDeepenJobs.remove(fp)?.cancel()
        if (bulkActive) {
            // This count is only used for the log line. It is a snapshot of the channels that
            // still need depth backfill, taken while the bulk job keeps running.
            val pending = bulkEpgChannels.count { epgCache.needsLiveBrowseDepthBackfill(fp, it.stream_id) }
            epgLog { "bulk short-EPG continues through memory release fp=$fp pending~=$pending" }
        } else {
            resumeBulkEpgIfNeeded("memory release")
        }
        epgCache.releaseMemory(fp)
        synchronized(vodCacheLock) { vodStreams.clear() }
        synchronized(seriesCacheLock) { seriesByCategory.clear() }
        detailCache.clear()
        // Clearing the image cache is best effort. With no context nothing is cleared, and any
        // failure from the image loader is swallowed.
        runCatching { appContext?.let { Coil.imageLoader(it).memoryCache?.clear() } }
        // Extras indexes are released only after this pause, so they are freed after the other
        // caches rather than in the same burst.
        kotlinx.coroutines.delay(750)
        extrasRepository.releaseInMemoryIndexes(session)
    }

    fun onMemoryPressure(level: Int) {
        // RUNNING_CRITICAL is tested with == because its value is lower than the background trim
        // levels, and a >= test would also catch RUNNING_LOW and MODERATE.
        val critical = level >= ComponentCallbacks2.TRIM_MEMORY_COMPLETE ||
            level == ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL
        // TRIM_MEMORY_UI_HIDDEN sits above the RUNNING_* levels, so the two >= tests already match
        // it and the background levels. The explicit == check only makes the intent visible.
        val moderate = level >= ComponentCallbacks2.TRIM_MEMORY_MODERATE ||
            level >= ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW ||
            level == ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN
        when {
            critical -> {
                epgLog { "onMemoryPressure critical level=$level — clearing hot EPG and catalog caches" }
                cancelAllEpgWork()
                epgCache.clearAllHotMemory()
                synchronized(vodCacheLock) { vodStreams.clear() }
                synchronized(seriesCacheLock) { seriesByCategory.clear() }
                detailCache.clear()
            }
            moderate -> {
                epgLog { "onMemoryPressure moderate level=$level — trimming EPG hot cache" }
                // Halves the device's hot-channel cap but never goes below 16. If
                // maxEpgHotChannels is under 16, coerceIn throws because min exceeds max. For
                // example, 200 gives 100 and 20 gives 16.
                val cap = (deviceProfile.maxEpgHotChannels / 2)
                    .coerceIn(16, deviceProfile.maxEpgHotChannels)
                epgCache.trimHotCache(cap)
                fullEpgJobs.values.forEach { it.cancel() }
                fullEpgJobs.clear()
                epgDeepenJobs.values.forEach { it.cancel() }
                epgDeepenJobs.clear()
            }
        }
    }

    /** Stop all EPG / icon / group-boost prefetch work and reset the bulk EPG state. */
    fun cancelAllEpgWork() {
        // Read before clearing, so the log reports whether a bulk job was actually present.
        val bulkStopped = epgPrefetchJobs.isNotEmpty()
        epgPrefetchJobs.values.forEach { it.cancel() }
        epgPrefetchJobs.clear()
        epgGroupBoostJobs.values.forEach { it.cancel() }
        epgGroupBoostJobs.clear()
        iconPrefetchJobs.values.forEach { it.cancel() }
        iconPrefetchJobs.clear()
        epgDeepenJobs.values.forEach { it.cancel() }
        epgDeepenJobs.clear()
        fullEpgJobs.values.forEach { it.cancel() }
        fullEpgJobs.clear()
        if (bulkStopped) epgLog { "bulk short-EPG stopped (cancelAllEpgWork)" }
        // The bulk session and channel list are dropped and the startup counters are zeroed, so no
        // later resume picks up a stale bulk run.
        bulkEpgSession = null
        bulkEpgChannels = emptyList()
        val cur = _startupState.value
        _startupState.value = cur.copy(bulkEpgComplete = false, bulkEpgTotal = 0, bulkEpgDone = 0)
    }

    /** Stops EPG work and frees the leaving portal's caches on this device. */
    fun onPortalSwitch(leavingSession: UserSession) {
        cancelAllEpgWork()
        liveCatalogCache.clear()
        detailCache.clear()
        // Releasing extras indexes suspends, so it runs in the EPG scope and is not awaited here.
        epgScope.launch { extrasRepository.releaseInMemoryIndexes(leavingSession) }
        val leavingFp = liveCatalogFingerprint(leavingSession)
        synchronized(vodCacheLock) {
            // VOD and series caches hold data for only one portal key. They are wiped only when
            // that key belongs to the portal being left, so another portal's data survives.
            if (vodCategoriesKey == leavingFp) {
                vodCategoriesKey = null
                vodCategories = emptyList()
                vodStreams.clear()
            }
        }
        synchronized(seriesCacheLock) {
            if (seriesCategoriesKey == leavingFp) {
                seriesCategoriesKey = null
                seriesCategories = emptyList()
                seriesByCategory.clear()
            }
        }
        epgCache.releaseMemory(leavingFp)
        if (extrasPrefetchKey == leavingFp) extrasPrefetchKey = null
        // The last portal fingerprint is always reset, even when the caches above were kept.
        lastPortalFp = null
    }

    /**
     * With a null session, every portal's VOD, series and extras state is dropped. With a session,
     * only entries keyed to that session's fingerprint are cleared, along with its EPG. The live
     * catalog and detail caches are cleared in both cases.
     */
    fun clearAll(session: UserSession? = null) {
        liveCatalogCache.clear()
        detailCache.clear()
        extrasRepository.clear(session)
        if (session == null) {
            synchronized(vodCacheLock) {
                vodCategoriesKey = null
                vodCategories = emptyList()
                vodStreams.clear()
            }
            synchronized(seriesCacheLock) {
                seriesCategoriesKey = null
                seriesCategories = emptyList()
                seriesByCategory.clear()
            }
            extrasPrefetchKey = null
            lastPortalFp = null
        } else {
            val fp = liveCatalogFingerprint(session)
            epgCache.clearPortal(fp)
            synchronized(vodCacheLock) {
                if (vodCategoriesKey == fp) {
                    vodCategoriesKey = null
                    vodCategories = emptyList()
                    vodStreams.clear()
                }
            }
            synchronized(seriesCacheLock) {
                if (seriesCategoriesKey == fp) {
                    seriesCategoriesKey = null
                    seriesCategories = emptyList()
                    seriesByCategory.clear()
                }
            }
            if (extrasPrefetchKey == fp) extrasPrefetchKey = null
        }
    }

    /**
     * Categories and streams are fetched one after the other. The cache is filled only after both
     * fetches and the split succeed, so a failed fetch leaves the cache untouched.
     */
    private suspend fun loadAndSplitLiveCatalog(session: UserSession): LiveCatalogSplit =
        run {
            val categories = api.getLiveCategories(session)
            val channels = api.getLiveStreams(session)
            splitLiveCatalog(categories, channels).also { split ->
                liveCatalogCache.put(session, split)
            }
        }

    private companion object
}
