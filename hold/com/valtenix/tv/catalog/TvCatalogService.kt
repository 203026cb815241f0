package com.valtenix.tv.catalog

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import coil.Coil
import com.valtenix.common.device.DeviceResourceProfile
import com.valtenix.common.viewmodel.PlaybackKind
import com.valtenix.shared.model.UserSession
import com.valtenix.shared.model.XtreamCategory
import com.valtenix.shared.model.XtreamEpgListing
import com.valtenix.shared.model.XtreamLiveStream
import com.valtenix.shared.model.XtreamSeries
import com.valtenix.shared.model.XtreamVodStream
import com.valtenix.shared.network.XtreamApiClient
import com.valtenix.tv.TvEpgCache
import com.valtenix.tv.TvLiveCatalogCache
import com.valtenix.tv.epg.TvEpgRepository
import com.valtenix.tv.liveCatalogFingerprint
import com.valtenix.tv.ui.ForwardEpgFetchMode
import com.valtenix.tv.ui.fetchForwardLiveEpgListings
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

internal class TvCatalogService(
    val liveCatalogCache: TvLiveCatalogCache = TvLiveCatalogCache(),
    epgCache: TvEpgCache? = null,
    internal val api: XtreamApiClient = XtreamApiClient(),
    internal val detailCache: XtreamDetailCache = XtreamDetailCache(),
    extrasRepository: ExtrasCatalogRepository? = null,
    appContext: Context? = null,
) {
    private companion object {
        const val TAG = "BodleEpg"
        /** Catalog load occupies 0–58% of splash; EPG warmup owns 58–100%. */
        const val CATALOG_PROGRESS_START = 0.06f
        const val CATALOG_PROGRESS_WEIGHT = 0.52f
        const val EPG_PROGRESS_START = 0.58f
        const val EPG_PROGRESS_WEIGHT = 0.42f
        const val STARTUP_REST_ICON_DEFER_MS: Long = 60_000L
        const val RESUME_EPG_TIMEOUT_MS: Long = 12_000L
        const val EPG_BULK_RETRY_DELAY_MS: Long = 3_000L
        const val EPG_BULK_RETRY_PASSES = 5
        const val EPG_BULK_RETRY_PASSES_LOW_LIVE = 1
    }

    private val appContext: Context? = appContext

    internal fun epgLog(message: () -> String) {
        Log.d(TAG, message())
    }

    private val deviceProfile: DeviceResourceProfile =
        this.appContext?.let { DeviceResourceProfile.get(it) } ?: DeviceResourceProfile.HIGH_TIER_FALLBACK

    val epgRepository: TvEpgRepository? = this.appContext?.let { TvEpgRepository(it) }
    /**
     * An injected cache is used as given, and then maxHotChannels from the device profile is not
     * applied.
     */
    val epgCache: TvEpgCache = epgCache ?: TvEpgCache(
        repository = epgRepository,
        maxHotChannels = deviceProfile.maxEpgHotChannels,
    )

    internal val extrasRepository: ExtrasCatalogRepository = extrasRepository
        ?: ExtrasCatalogRepository(
            api = api,
            diskCache = this.appContext?.let(::ExtrasDiskIndexCache),
        )

    val playbackResourceGate: PlaybackResourceGate = PlaybackResourceGate(this.appContext)

    fun storeEpgListings(session: UserSession, channelId: Int, listings: List<XtreamEpgListing>) {
        epgCache.put(liveCatalogFingerprint(session), channelId, listings)
    }

    /** Resumes bulk EPG once buffering recovers or live playback stops. */
    fun updatePlaybackResourceGate(
        hasMedia: Boolean,
        kind: PlaybackKind,
        isPlaying: Boolean,
        streamHealthBars: Int,
    ) {
        // Throttle and live state are sampled before and after the update, because only the change
        // to idle matters.
        val wasThrottling = playbackResourceGate.shouldThrottleBackgroundWork()
        val wasLive = gateLivePlaybackActive
        playbackResourceGate.updatePlaybackState(hasMedia, kind, isPlaying, streamHealthBars)
        // Radio counts as live here, so radio playback holds back bulk EPG the same way.
        gateLivePlaybackActive = hasMedia && (kind == PlaybackKind.Live || kind == PlaybackKind.Radio) && isPlaying
        val nowThrottling = playbackResourceGate.shouldThrottleBackgroundWork()
        val nowLive = gateLivePlaybackActive
        // Bulk EPG resumes only on a drop from throttling or from live playback. A steady state
        // never re-triggers it.
        if (wasThrottling && !nowThrottling || wasLive && !nowLive) {
            resumeBulkEpgIfNeeded(if (wasThrottling && !nowThrottling) "buffer recovered" else "playback stopped")
        }
    }

    fun setGuideOrCatchupUiActive(active: Boolean) {
        playbackResourceGate.setGuideOrCatchupUiActive(active)
    }

    /** Cancels live EPG / icon background jobs while the extras UI is open. */
    fun pauseLiveBackgroundWorkForExtras(session: UserSession) {
        playbackResourceGate.setExtrasUiActive(true)
        val fingerprint = liveCatalogFingerprint(session)
        // Jobs are removed from their maps as they are cancelled, so a later resume starts new
        // jobs instead of finding stale entries.
        epgPrefetchJobs.remove(fingerprint)?.cancel()
        epgDeepenJobs.remove(fingerprint)?.cancel()
        fullEpgJobs.remove(fingerprint)?.cancel()
        // Group boost and icon jobs are not keyed by this fingerprint, so all of them are
        // cancelled.
        epgGroupBoostJobs.values.forEach { it.cancel() }
        epgGroupBoostJobs.clear()
        iconPrefetchJobs.values.forEach { it.cancel() }
        iconPrefetchJobs.clear()
        // Clearing the bulk session and channel list means a resume has no stale target until a
        // new bulk run sets them.
        bulkEpgSession = null
        bulkEpgChannels = emptyList()
        if (deviceProfile.isLowTier) {
            epgCache.releaseMemory(fingerprint)
            // Low-tier devices also give back memory: the fingerprint's EPG is released and the
            // hot cache is trimmed to 48 channels.
            epgCache.trimHotCache(48)
            appContext?.let { ctx ->
                Handler(Looper.getMainLooper()).post {
                    runCatching { Coil.imageLoader(ctx).memoryCache?.clear() }
                }
            }
        }
        epgLog { "paused live background work for extras fp=$fingerprint" }
    }

    fun resumeLiveBackgroundWorkAfterExtras() {
        // Returns early unless extras were paused, so a repeated call does not trigger a second
        // bulk EPG resume.
        if (!playbackResourceGate.isExtrasUiActive) return
        playbackResourceGate.setExtrasUiActive(false)
        resumeBulkEpgIfNeeded("left extras")
        epgLog { "resumed live background work after extras" }
    }

    val isLowTierDevice: Boolean
        get() = deviceProfile.isLowTier

    fun liveUiEpgWindow(): Int = playbackResourceGate.liveUiEpgWindow()

    fun epgPrefetchParallelism(): Int = playbackResourceGate.effectiveEpgParallelism()

    fun isLivePlaybackSettling(): Boolean = playbackResourceGate.shouldPauseBulkBackgroundWork()

    suspend fun awaitLivePlaybackSettleComplete() {
        playbackResourceGate.awaitLivePlaybackSettleComplete()
    }

    /** Fewer retry passes while live playback defers full-catalog EPG. */
    private fun epgBulkRetryPasses(): Int =
        if (playbackResourceGate.shouldDeferFullCatalogEpgWhileLive()) EPG_BULK_RETRY_PASSES_LOW_LIVE
        else EPG_BULK_RETRY_PASSES

    suspend fun <T> withPanelHttpBudget(block: suspend () -> T): T =
        playbackResourceGate.withPanelHttpPermit(block)

    var vodCategories: List<XtreamCategory> = emptyList()
        internal set

    internal val vodStreams = mutableMapOf<String, List<XtreamVodStream>>()
    internal var vodCategoriesKey: String? = null
    internal val vodCacheLock = Any()

    var seriesCategories: List<XtreamCategory> = emptyList()
        internal set

    internal val seriesByCategory = mutableMapOf<String, List<XtreamSeries>>()
    internal var seriesCategoriesKey: String? = null
    internal val seriesCacheLock = Any()

    /**
     * SupervisorJob keeps one failed EPG job from cancelling the others in this scope.
     */
    private val epgScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val epgPrefetchJobs = ConcurrentHashMap<String, Job>()
    private val epgGroupBoostJobs = ConcurrentHashMap<String, Job>()
    private val iconPrefetchJobs = ConcurrentHashMap<String, Job>()
    @Volatile
    private var extrasPrefetchKey: String? = null
    @Volatile
    private var gateLivePlaybackActive = false
    @Volatile
    internal var bulkEpgSession: UserSession? = null
    @Volatile
    internal var bulkEpgChannels: List<XtreamLiveStream> = emptyList()
    @Volatile
    internal var lastPortalFp: String? = null
    private val epgDeepenJobs = ConcurrentHashMap<String, Job>()
    private val fullEpgJobs = ConcurrentHashMap<String, Job>()

    internal val _startupState = MutableStateFlow(StartupLoadState())
    val startupState: StateFlow<StartupLoadState> = _startupState.asStateFlow()

    fun beginStartupLoad() {
        _startupState.value = StartupLoadState(
            phase = StartupLoadState.Phase.Catalog,
            fraction = CATALOG_PROGRESS_START,
        )
    }

    fun markStartupReady() {
        // The reason string is only used for logging in markReady.
        markReady("TvShell 45s outer timeout")
    }

    internal fun updateCatalogProgress(completed: Int, total: Int) {
        // Zero or negative total counts the catalog as done, so the bar jumps to 0.58. Example: 3
        // of 10 gives 0.06 + 0.52 * 0.3 = 0.216.
        val catalogFraction = if (total > 0) completed.toFloat() / total else 1f
        // Capped at the EPG start so catalog progress never overlaps the EPG share of the bar.
        val fraction = (CATALOG_PROGRESS_START + CATALOG_PROGRESS_WEIGHT * catalogFraction)
            .coerceIn(0f, EPG_PROGRESS_START)
        _startupState.value = StartupLoadState(
            phase = StartupLoadState.Phase.Catalog,
            fraction = fraction,
            completedUnits = completed,
            totalUnits = total,
        )
    }

    private fun enterEpgPhase(channelCount: Int) {
        // At least one unit, so an empty lineup still shows a nonzero EPG total.
        val total = channelCount.coerceAtLeast(1)
        val baseline = EPG_PROGRESS_START
        _startupState.value = StartupLoadState(
            phase = StartupLoadState.Phase.Epg,
            fraction = baseline,
            completedUnits = 1,
            totalUnits = 1,
            indeterminate = true,
            epgCompletedUnits = 0,
            epgTotalUnits = total,
        )
    }

    internal fun markReady(reason: String) {
        val state = _startupState.value
        epgLog {
            "splash dismiss reason=$reason epg=${state.epgCompletedUnits}/${state.epgTotalUnits} phase=${state.phase}"
        }
        // Starts the EPG grace period before publishing Ready, so work triggered by Ready already
        // sees it.
        playbackResourceGate.beginStartupEpgGrace()
        _startupState.value = StartupLoadState(
            phase = StartupLoadState.Phase.Ready,
            fraction = 1f,
            completedUnits = state.completedUnits,
            totalUnits = state.totalUnits,
            indeterminate = false,
            epgCompletedUnits = maxOf(state.epgTotalUnits, state.epgCompletedUnits),
            epgTotalUnits = state.epgTotalUnits,
        )
    }

    internal fun updateBackgroundEpgProgress(completed: Int, total: Int) {
        val current = _startupState.value
        if (current.phase == StartupLoadState.Phase.Epg) {
            updateEpgPhaseProgress(completed, total)
        } else {
            // Outside the EPG phase (for example after Ready) only the EPG counters change; phase
            // and fraction stay as they are.
            _startupState.value = current.copy(
                epgCompletedUnits = completed,
                epgTotalUnits = total,
                indeterminate = completed < total,
            )
        }
    }

    private fun updateEpgPhaseProgress(completed: Int, total: Int) {
        // A total of zero becomes 1 so the division below never yields NaN or infinity.
        val safeTotal = total.coerceAtLeast(1)
        // Example: 50 of 200 channels gives 0.25, so the fraction is 0.58 + 0.42 * 0.25 = 0.685.
        val epgFraction = completed.toFloat() / safeTotal
        val current = _startupState.value
        _startupState.value = StartupLoadState(
            phase = StartupLoadState.Phase.Epg,
            fraction = (EPG_PROGRESS_START + EPG_PROGRESS_WEIGHT * epgFraction)
                .coerceIn(0f, 1f),
            indeterminate = completed < safeTotal,
            epgCompletedUnits = completed,
            epgTotalUnits = safeTotal,
            completedUnits = current.completedUnits,
            totalUnits = current.totalUnits,
        )
    }

    private suspend fun prefetchResumeChannelEpg(
        session: UserSession,
        channel: com.valtenix.shared.model.XtreamLiveStream,
        fingerprint: String,
    ) {
        // Channels that already have browse-depth EPG stored are skipped to avoid a repeat
        // request.
        if (epgCache.hasLiveBrowseDepthStored(fingerprint, channel.stream_id)) return
        // A failure is swallowed, so one bad channel does not abort resume prefetch.
        runCatching {
            fetchForwardLiveEpgListings(
                api = api,
                session = session,
                channel = channel,
                mode = ForwardEpgFetchMode.LiveBrowse,
                cache = epgCache,
            )
        }
    }

}
