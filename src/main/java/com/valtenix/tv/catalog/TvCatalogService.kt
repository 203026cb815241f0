/*
 * Holds the TV app's live, VOD and series catalog caches and runs the background EPG and
 * channel-icon prefetch. Startup progress is published through startupState as it moves through
 * the catalog, EPG and ready phases. Prefetch jobs run on one supervisor IO scope and are kept in
 * maps keyed by portal fingerprint or group key, so a start for a key that still has an active job
 * is ignored. bulkEpgSession and bulkEpgChannels remember the last bulk EPG target; gate
 * transitions, leaving extras and memory release use it to resume unfinished work. Memory
 * pressure, portal switches and clearAll cancel jobs and drop caches, while VOD, series and extras
 * loading go through the extras repository.
 */
package com.valtenix.tv.catalog

import android.content.ComponentCallbacks2
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import coil.Coil
import com.valtenix.common.device.DeviceResourceProfile
import com.valtenix.common.ui.ChannelIconPrefetcher
import com.valtenix.common.ui.LiveCatalogSplit
import com.valtenix.common.ui.splitLiveCatalog
import com.valtenix.common.viewmodel.PlaybackKind
import com.valtenix.shared.model.UserSession
import com.valtenix.shared.model.XtreamCategory
import com.valtenix.shared.model.XtreamEpgListing
import com.valtenix.shared.model.XtreamEpisode
import com.valtenix.shared.model.XtreamLiveStream
import com.valtenix.shared.model.XtreamSeries
import com.valtenix.shared.model.XtreamSeriesInfo
import com.valtenix.shared.model.XtreamVodInfoDetail
import com.valtenix.shared.model.XtreamVodStream
import com.valtenix.shared.network.XtreamApiClient
import com.valtenix.tv.TvEpgCache
import com.valtenix.tv.TvLiveCatalogCache
import com.valtenix.tv.epg.TvEpgRepository
import com.valtenix.tv.liveCatalogFingerprint
import com.valtenix.tv.ui.ForwardEpgFetchMode
import com.valtenix.tv.ui.fetchForwardLiveEpgListings
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.cancellation.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import timber.log.Timber

/**
 * Every default argument builds its own instance, so a service built with no arguments has no
 * context: it has no EPG repository, no disk index for extras, and no icon prefetch.
 */
class TvCatalogService(
    val liveCatalogCache: TvLiveCatalogCache = TvLiveCatalogCache(),
    epgCache: TvEpgCache? = null,
    internal val api: XtreamApiClient = XtreamApiClient(),
    internal val detailCache: XtreamDetailCache = XtreamDetailCache(),
    extrasRepository: ExtrasCatalogRepository? = null,
    private val appContext: Context? = null,
) {
    /**
     * Progress constants are fractions of the whole splash bar, from 0 to 1, and the EPG range
     * begins where the catalog range ends.
     */
    private companion object {
        const val TAG = "BodleEpg"
        /** Catalog load occupies 0–58% of splash; EPG warmup owns 58–100%. */
        const val CATALOG_PROGRESS_START = 0.06f
        const val CATALOG_PROGRESS_WEIGHT = 0.52f
        const val EPG_PROGRESS_START = 0.58f
        const val EPG_PROGRESS_WEIGHT = 0.42f
        /**
         * Kept beside LIVE_UI_ICON_STARTUP_DELAY_MS, which sets the delay the icon prefetch
         * actually uses.
         */
        const val STARTUP_REST_ICON_DEFER_MS: Long = 60_000L
        /**
         * Upper bound on how long awaitResumeChannelEpg blocks startup on the resume channel's
         * programme data.
         */
        const val RESUME_EPG_TIMEOUT_MS: Long = 12_000L
        /**
         * Each bulk retry pass waits this long before it checks again which channels still lack
         * stored browse depth.
         */
        const val EPG_BULK_RETRY_DELAY_MS: Long = 3_000L
        const val EPG_BULK_RETRY_PASSES = 5
        const val EPG_BULK_RETRY_PASSES_LOW_LIVE = 1
        /**
         * Internal group key for the favourites pseudo-group, which filterChannelsForGroup matches
         * by favourite ids instead of category_id.
         */
        const val FAVORITES_GROUP_CATEGORY = "__favorites__"
        /**
         * Stored preference values; resolveStartingGroupCategory maps "favorites" to the internal
         * favourites key and treats "all" as no saved group.
         */
        const val ALL_CHANNELS_PREF_MARKER = "all"
        const val FAVORITES_PREF_MARKER = "favorites"
    }

    internal fun epgLog(message: () -> String) {
        Log.d(TAG, message())
    }

    /**
     * Without a context the high-tier fallback profile applies, so parallelism and cache sizes
     * follow high-tier limits.
     */
    private val deviceProfile: DeviceResourceProfile =
        this.appContext?.let { DeviceResourceProfile.get(it) } ?: DeviceResourceProfile.HIGH_TIER_FALLBACK

    val epgRepository: TvEpgRepository? = this.appContext?.let { TvEpgRepository(it) }
    /**
     * A supplied cache is used as is; otherwise the hot-channel cap comes from the device profile
     * and the repository is null when there is no context.
     */
    val epgCache: TvEpgCache = epgCache ?: TvEpgCache(
        repository = epgRepository,
        maxHotChannels = deviceProfile.maxEpgHotChannels,
    )

    internal val extrasRepository: ExtrasCatalogRepository = extrasRepository
        ?: ExtrasCatalogRepository(
            api = api,
            disk = this.appContext?.let(::ExtrasDiskIndexCache),
        )

    /** Tells background warm-up when it should pause. */
    val playbackResourceGate: PlaybackResourceGate = PlaybackResourceGate(this.appContext)

    /**
     * Listings are stored under the session's catalog fingerprint, so two portals never share an
     * entry even when their channel ids match.
     */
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
        // The throttle and live states are sampled before and after the gate update, so only
        // transitions trigger work. Example: throttling true→false with live still playing resumes
        // with "buffer recovered". Live true→false without throttling resumes with "playback
        // stopped".
        val wasThrottling = playbackResourceGate.shouldThrottleBackgroundWork()
        val wasLive = gateLivePlaybackActive
        playbackResourceGate.updatePlaybackState(hasMedia, kind, isPlaying, streamHealthBars)
        // Live state counts only when media is loaded, the kind is Live or Radio, and it is
        // actually playing; a paused live stream counts as not live.
        gateLivePlaybackActive = hasMedia && (kind == PlaybackKind.Live || kind == PlaybackKind.Radio) && isPlaying
        val nowThrottling = playbackResourceGate.shouldThrottleBackgroundWork()
        val nowLive = gateLivePlaybackActive
        if (wasThrottling && !nowThrottling || wasLive && !nowLive) {
            resumeBulkEpgIfNeeded(if (wasThrottling && !nowThrottling) "buffer recovered" else "playback stopped")
        }
    }

    fun setGuideOrCatchupUiActive(active: Boolean) {
        playbackResourceGate.setGuideOrCatchupUiActive(active)
    }

    /** Cancels live EPG / icon background jobs while the extras UI is open. */
    fun pauseLiveBackgroundWorkForExtras(session: UserSession) {
        // Only this portal's prefetch, deepen and full-EPG jobs are cancelled, but every
        // group-boost and icon job is cancelled whatever its portal.
        playbackResourceGate.setExtrasUiActive(true)
        val fingerprint = liveCatalogFingerprint(session)
        epgPrefetchJobs.remove(fingerprint)?.cancel()
        epgDeepenJobs.remove(fingerprint)?.cancel()
        fullEpgJobs.remove(fingerprint)?.cancel()
        epgGroupBoostJobs.values.forEach { it.cancel() }
        epgGroupBoostJobs.clear()
        iconPrefetchJobs.values.forEach { it.cancel() }
        iconPrefetchJobs.clear()
        // Clearing the bulk target makes resumeBulkEpgIfNeeded return early until a new bulk pass
        // records a session again.
        bulkEpgSession = null
        bulkEpgChannels = emptyList()
        // On low-tier devices the portal's EPG memory is released and the hot cache is cut to 48
        // channels. The Coil memory cache is cleared on the main looper, and runCatching drops any
        // failure.
        if (deviceProfile.isLowTier) {
            epgCache.releaseMemory(fingerprint)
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
        // The extras flag makes repeated calls harmless: only the first call after a pause clears
        // the flag and tries to resume.
        if (!playbackResourceGate.isExtrasUiActive()) return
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

    /**
     * The setter is internal so loaders in this module can fill the list while other callers only
     * read it.
     */
    var vodCategories: List<XtreamCategory> = emptyList()
        internal set

    /**
     * VOD streams keyed by category id. Reads and writes go under vodCacheLock, because loaders,
     * memory pressure and portal switches touch the map from different threads.
     */
    internal val vodStreams = mutableMapOf<String, List<XtreamVodStream>>()
    /**
     * Fingerprint of the portal the cached VOD categories belong to. onPortalSwitch and clearAll
     * compare against it and clear only a matching cache.
     */
    internal var vodCategoriesKey: String? = null
    internal val vodCacheLock = Any()

    var seriesCategories: List<XtreamCategory> = emptyList()
        internal set

    /**
     * Series lists keyed by category id, guarded by seriesCacheLock and owned by
     * seriesCategoriesKey in the same way as the VOD cache.
     */
    internal val seriesByCategory = mutableMapOf<String, List<XtreamSeries>>()
    internal var seriesCategoriesKey: String? = null
    internal val seriesCacheLock = Any()

    /**
     * SupervisorJob keeps one failing prefetch job from cancelling its siblings, and
     * Dispatchers.IO suits the blocking network and disk work.
     */
    private val epgScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val epgPrefetchJobs = ConcurrentHashMap<String, Job>()
    private val epgGroupBoostJobs = ConcurrentHashMap<String, Job>()
    private val iconPrefetchJobs = ConcurrentHashMap<String, Job>()
    /** Fingerprint of the session whose extras were last prefetched. */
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

    /**
     * Mutable startup state for this module. Outside code reads the read-only startupState view.
     */
    internal val _startupState = MutableStateFlow(StartupLoadState())
    val startupState: StateFlow<StartupLoadState> = _startupState.asStateFlow()

    fun beginStartupLoad() {
        _startupState.value = StartupLoadState(
            phase = StartupLoadState.Phase.Catalog,
            progress = CATALOG_PROGRESS_START,
        )
    }

    fun markStartupReady() {
        markReady("TvShell 45s outer timeout")
    }

    internal fun updateCatalogProgress(completed: Int, total: Int) {
        // Zero total counts as fully done. Example: 3 of 6 units gives 0.06 + 0.52 × 0.5 = 0.32,
        // capped at 0.58 so the catalog phase never reaches EPG territory.
        val catalogFraction = if (total > 0) completed.toFloat() / total else 1f
        val fraction = (CATALOG_PROGRESS_START + CATALOG_PROGRESS_WEIGHT * catalogFraction)
            .coerceIn(0f, EPG_PROGRESS_START)
        _startupState.value = StartupLoadState(
            phase = StartupLoadState.Phase.Catalog,
            progress = fraction,
            completedUnits = completed,
            totalUnits = total,
        )
    }

    private fun enterEpgPhase(channelCount: Int) {
        // Catalog units are set to 1/1 so the catalog part reads as finished. An empty channel
        // list still gives an EPG total of 1, which avoids a zero divisor later.
        val total = channelCount.coerceAtLeast(1)
        val baseline = EPG_PROGRESS_START
        _startupState.value = StartupLoadState(
            phase = StartupLoadState.Phase.Epg,
            progress = baseline,
            completedUnits = 1,
            totalUnits = 1,
            epgBulkInProgress = true,
            epgCompletedUnits = 0,
            epgTotalUnits = total,
        )
    }

    internal fun markReady(reason: String) {
        val state = _startupState.value
        epgLog {
            "splash dismiss reason=$reason epg=${state.epgCompletedUnits}/${state.epgTotalUnits} phase=${state.phase}"
        }
        // The gate's startup grace begins when the splash is dismissed, whatever the reason for
        // dismissal.
        playbackResourceGate.beginStartupEpgGrace()
        _startupState.value = StartupLoadState(
            phase = StartupLoadState.Phase.Ready,
            progress = 1f,
            completedUnits = state.completedUnits,
            totalUnits = state.totalUnits,
            epgBulkInProgress = false,
            epgCompletedUnits = maxOf(state.epgTotalUnits, state.epgCompletedUnits),
            epgTotalUnits = state.epgTotalUnits,
        )
    }

    internal fun updateBackgroundEpgProgress(completed: Int, total: Int) {
        // The phase is read and the new state written in one atomic step, so a Ready that another
        // thread publishes in between is kept rather than turned back into the EPG phase.
        _startupState.update { current ->
            if (current.phase == StartupLoadState.Phase.Epg) {
                epgPhaseState(current, completed, total)
            } else {
                // Outside the EPG phase only the EPG counters change. The phase and overall
                // progress stay as they are, so an EPG run after Ready does not move the splash
                // bar.
                current.copy(
                    epgCompletedUnits = completed,
                    epgTotalUnits = total,
                    epgBulkInProgress = completed < total,
                )
            }
        }
    }

    private fun updateEpgPhaseProgress(completed: Int, total: Int) {
        _startupState.update { current -> epgPhaseState(current, completed, total) }
    }

    private fun epgPhaseState(current: StartupLoadState, completed: Int, total: Int): StartupLoadState {
        // Example: 50 of 200 gives 0.58 + 0.42 × 0.25 = 0.685. A total of 0 is treated as 1, so
        // 0/0 reports 0.58 with the bulk still in progress.
        val safeTotal = total.coerceAtLeast(1)
        val epgFraction = completed.toFloat() / safeTotal
        return StartupLoadState(
            phase = StartupLoadState.Phase.Epg,
            progress = (EPG_PROGRESS_START + EPG_PROGRESS_WEIGHT * epgFraction)
                .coerceIn(0f, 1f),
            epgBulkInProgress = completed < safeTotal,
            epgCompletedUnits = completed,
            epgTotalUnits = safeTotal,
            completedUnits = current.completedUnits,
            totalUnits = current.totalUnits,
        )
    }

    private suspend fun prefetchResumeChannelEpg(
        session: UserSession,
        channel: XtreamLiveStream,
        fingerprint: String,
    ) {
        // A channel that already has stored browse depth needs no request. runCatching below
        // swallows any fetch failure, so the resume path keeps going.
        if (epgCache.hasLiveBrowseDepthStored(fingerprint, channel.stream_id)) return
        runCatching {
            fetchForwardLiveEpgListings(
                api = api,
                session = session,
                channel = channel,
                mode = ForwardEpgFetchMode.LiveBrowse,
                epgCache = epgCache,
            )
        }
    }

    internal suspend fun awaitResumeChannelEpg(
        session: UserSession,
        channels: List<XtreamLiveStream>,
        resumeChannelId: Int?,
    ) {
        val fingerprint = session.liveCatalogFingerprint()
        // The resume id is used when it matches a channel; otherwise the first distinct channel is
        // used. An empty list returns before the EPG phase starts, leaving startup state
        // unchanged.
        val resumeChannel = channels
            .distinctBy { it.stream_id }
            .firstOrNull { it.stream_id == resumeChannelId }
            ?: channels.distinctBy { it.stream_id }.firstOrNull()
            ?: return
        enterEpgPhase(1)
        epgLog { "resume EPG start channel=${resumeChannel.stream_id} fp=$fingerprint" }
        // Already stored: progress completes at once and listeners are notified, with no network
        // call.
        if (epgCache.hasLiveBrowseDepthStored(fingerprint, resumeChannel.stream_id)) {
            updateEpgPhaseProgress(1, 1)
            epgCache.notifyUpdated()
            return
        }
        val started = SystemClock.elapsedRealtime()
        // Bounded wait for the resume channel's EPG; failures and timeouts are tolerated.
        runCatching {
            withTimeoutOrNull(RESUME_EPG_TIMEOUT_MS) {
                prefetchResumeChannelEpg(session, resumeChannel, fingerprint)
            }
        }
        val elapsed = SystemClock.elapsedRealtime() - started
        val ready = epgCache.hasLiveBrowseDepthStored(fingerprint, resumeChannel.stream_id)
        epgLog { "resume EPG done ready=$ready elapsed=${elapsed}ms channel=${resumeChannel.stream_id}" }
        // Progress completes and listeners are notified whether or not the fetch succeeded. The
        // log's ready flag is the only record of the outcome.
        updateEpgPhaseProgress(1, 1)
        epgCache.notifyUpdated()
    }

    suspend fun prepareLiveSession(
        session: UserSession,
        resumeChannelId: Int? = null,
        savedLiveGroupCategory: String? = null,
        favoriteChannelIds: Set<Int> = emptySet(),
        defaultLiveGroupId: String? = null,
    ) {
        // All preparation runs on the IO dispatcher, so a caller on the main thread suspends
        // instead of blocking.
        withContext(Dispatchers.IO) {
            prepareLiveSessionWork(
                session = session,
                resumeChannelId = resumeChannelId,
                savedLiveGroupCategory = savedLiveGroupCategory,
                favoriteChannelIds = favoriteChannelIds,
                defaultLiveGroupId = defaultLiveGroupId,
            )
        }
    }

    internal fun filterChannelsForGroup(
        channels: List<XtreamLiveStream>,
        groupCategory: String?,
        favoriteIds: Set<Int>,
    ): List<XtreamLiveStream> =
        when {
            // The favourites key filters by id and ignores categories. A null group means every
            // channel, and any other value filters by category_id.
            groupCategory == FAVORITES_GROUP_CATEGORY -> channels.filter { it.stream_id in favoriteIds }
            groupCategory == null -> channels
            else -> channels.filter { it.category_id == groupCategory }
        }

    internal fun resolveStartingGroupCategory(
        channels: List<XtreamLiveStream>,
        categories: List<XtreamCategory>,
        resumeChannelId: Int?,
        savedLiveGroupCategory: String?,
        favoriteChannelIds: Set<Int>,
        defaultLiveGroupId: String?,
    ): String? {
        // Precedence: favourites preference, then a saved group that still exists, then the resume
        // channel's group (favourites if that channel is a favourite), then the default group if
        // present, then the first category. Null means there are no categories.
        if (savedLiveGroupCategory == FAVORITES_PREF_MARKER) {
            return FAVORITES_GROUP_CATEGORY
        }
        if (savedLiveGroupCategory != ALL_CHANNELS_PREF_MARKER &&
            savedLiveGroupCategory != null &&
            categories.any { it.category_id == savedLiveGroupCategory }
        ) {
            return savedLiveGroupCategory
        }
        // Example: saved "all", resume channel 42 in category "7" and not a favourite gives "7".
        // If 42 were a favourite, the result would be the favourites key.
        resumeChannelId?.let { id ->
            channels.firstOrNull { it.stream_id == id }?.let { channel ->
                if (savedLiveGroupCategory == FAVORITES_PREF_MARKER ||
                    channel.stream_id in favoriteChannelIds
                ) {
                    return FAVORITES_GROUP_CATEGORY
                }
                return channel.category_id
            }
        }
        if (defaultLiveGroupId != null && categories.any { it.category_id == defaultLiveGroupId }) {
            return defaultLiveGroupId
        }
        return categories.firstOrNull()?.category_id
    }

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
        // One bulk job per portal fingerprint: while one is active, later calls are ignored, even
        // when they name another group.
        if (existing?.isActive == true) {
            return
        }
        val distinct = channels.distinctBy { it.stream_id }
        // Phase 1: only the browsed group (+ favorites).
        val phase1 = filterChannelsForGroup(distinct, startingGroupCategory, favoriteIds)
        val phase1Ids = phase1.map { it.stream_id }.toSet()
        val phase2 = distinct.filter { it.stream_id !in phase1Ids }
        // The bulk target is recorded before the job launches, so resumes can find it while the
        // job is still waiting for playback to settle.
        bulkEpgSession = session
        bulkEpgChannels = distinct
        // The progress total covers the whole catalog in both phases, and is at least 1 for an
        // empty list.
        val total = distinct.size.coerceAtLeast(1)
        epgLog {
            "phase1 group EPG start: ${phase1.size} channels group=${startingGroupCategory ?: "all"} rest=${phase2.size} fp=$fp"
        }
        epgPrefetchJobs[fp] = epgScope.launch {
            playbackResourceGate.awaitLivePlaybackSettleComplete()
            // Progress starts from channels already stored, so a restarted pass does not show the
            // bar going back to zero.
            var completed = distinct.count { epgCache.hasLiveBrowseDepthStored(fp, it.stream_id) }
            updateBackgroundEpgProgress(completed, total)
            // Trimming of the EPG cache is held off for the whole pass and released in finally,
            // even on cancellation.
            epgCache.trimSuspended = true
            try {
                // Phase 1 runs in startup mode, which fetches every listed channel, stored or not,
                // with higher parallelism when playback allows it.
                prefetchStartupShortEpg(session, phase1, fp, total, completed, startupMode = true)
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
                        // The completed count is taken again because phase 1 and any concurrent
                        // boosts may have stored more channels.
                        completed = distinct.count { epgCache.hasLiveBrowseDepthStored(fp, it.stream_id) }
                        prefetchStartupShortEpg(session, phase2, fp, total, completed, startupMode = false)
                        epgLog { "phase2 background EPG pass finished fp=$fp" }
                    }
                }
                // While live playback defers full-catalog EPG, retries cover only phase 1, so
                // skipped phase-2 channels are not fetched by retries.
                val retryUniverse = if (playbackResourceGate.shouldDeferFullCatalogEpgWhileLive()) {
                    phase1
                } else {
                    distinct
                }
                repeat(epgBulkRetryPasses()) { pass ->
                    delay(EPG_BULK_RETRY_DELAY_MS)
                    val remaining = retryUniverse.filterNot { channel ->
                        epgCache.hasLiveBrowseDepthStored(fp, channel.stream_id)
                    }
                    // return@repeat ends only the current pass. Later passes still wait their
                    // delay and check again.
                    if (remaining.isEmpty()) {
                        return@repeat
                    }
                    epgLog { "bulk short-EPG retry ${pass + 1}: ${remaining.size} channels pending" }
                    // Each retry reports progress as the catalog total minus what is pending.
                    // Example: 300 channels with 20 pending start the bar at 280/300.
                    prefetchStartupShortEpg(
                        session = session,
                        channels = remaining,
                        fingerprint = fp,
                        progressTotal = total,
                        progressBase = total - remaining.size,
                        startupMode = false,
                    )
                }
            } finally {
                epgCache.trimSuspended = false
                // The map entry is removed before the finishing step, so a resume started from
                // there can see no active job and launch.
                epgPrefetchJobs.remove(fp)
                finishBulkEpgPass(fp, distinct, "pass finished")
            }
        }
    }

    internal fun startCurrentProgrammeLoad(session: UserSession, channels: List<XtreamLiveStream>) {
        val fp = session.liveCatalogFingerprint()
        // An active bulk job for this portal, from either start path, makes this call a no-op.
        if (epgPrefetchJobs[fp]?.isActive == true) return
        if (playbackResourceGate.shouldDeferFullCatalogEpgWhileLive()) {
            epgLog { "bulk short-EPG skip start while live on LOW fp=$fp" }
            return
        }
        val norm = channels.distinctBy { it.stream_id }
        bulkEpgSession = session
        bulkEpgChannels = norm
        val total = norm.size.coerceAtLeast(1)
        epgLog { "bulk short-EPG start: $total channels fp=$fp" }
        val job = epgScope.launch {
            playbackResourceGate.awaitLivePlaybackSettleComplete()
            // Checked again after settling, because live playback may have started while the job
            // waited. The job then removes itself and ends without fetching.
            if (playbackResourceGate.shouldDeferFullCatalogEpgWhileLive()) {
                epgLog { "bulk short-EPG aborted after settle \u2014 live LOW fp=$fp" }
                epgPrefetchJobs.remove(fp)
                return@launch
            }
            val done = norm.count { epgCache.hasLiveBrowseDepthStored(fp, it.stream_id) }
            updateBackgroundEpgProgress(done, total)
            epgLog { "bulk short-EPG pending: ${total - done}/$total fp=$fp" }
            epgCache.trimSuspended = true
            try {
                // Uses non-startup mode, so channels already stored are skipped here and in each
                // retry.
                prefetchStartupShortEpg(session, norm, fp, total, done, false)
                repeat(epgBulkRetryPasses()) { attempt ->
                    delay(EPG_BULK_RETRY_DELAY_MS)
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
        epgPrefetchJobs[fp] = job
    }

    private fun finishBulkEpgPass(fp: String, norm: List<XtreamLiveStream>, reason: String) {
        val total = norm.size.coerceAtLeast(1)
        // Runs as a separate job on epgScope instead of inline, so the final count and cache
        // completion still run after the calling job was cancelled.
        epgScope.launch {
            val done = norm.count { epgCache.hasLiveBrowseDepthStored(fp, it.stream_id) }
            updateBackgroundEpgProgress(done, total)
            // The cache is told this portal's pass is done and how many channels it expected; the
            // logs below show whether its current group matches.
            epgCache.complete(groupId = fp, expectedChannels = total)
            if (epgCache.currentGroupId != fp) {
                epgLog { "bulk short-EPG keep cached meta stem group=${epgCache.currentGroupId} fp=$fp" }
            } else {
                epgLog { "bulk short-EPG cache meta updated group=$fp" }
            }
            epgLog { "bulk short-EPG $reason fp=$fp depth=$done/$total" }
            // The extension ends the bulk session once every channel is deep enough, else queues
            // the pending channels for another pass.
            endOrResumeBulkEpgPass(norm, fp, total, reason)
        }
    }

    internal fun startChannelIconPrefetch(
        channels: List<XtreamLiveStream>,
        startingGroupCategory: String?,
        favoriteIds: Set<Int>,
    ) {
        // Icon prefetch needs a context. Without one, neither startup nor rest icons are fetched.
        appContext ?: return
        val distinct = channels.distinctBy { it.stream_id }
        val targets = filterChannelsForGroup(distinct, startingGroupCategory, favoriteIds)
        val targetIds = targets.map { it.stream_id }.toSet()
        // The startup job key includes the group, so starting with another group can run alongside
        // a job still active for the previous group.
        val startupKey = "startup-group-${startingGroupCategory ?: "all"}"
        if (iconPrefetchJobs[startupKey]?.isActive != true) {
            iconPrefetchJobs[startupKey] = epgScope.launch {
                try {
                    playbackResourceGate.awaitLivePlaybackSettleComplete()
                    ChannelIconPrefetcher.prefetch(appContext, targets.map { it.stream_id to it.stream_icon })
                } finally {
                    iconPrefetchJobs.remove(startupKey)
                }
            }
        }
        // Rest icons are skipped when every channel is in the group, or while full-catalog work is
        // deferred during live playback.
        val remaining = distinct.filter { it.stream_id !in targetIds }
        if (remaining.isEmpty()) return
        if (playbackResourceGate.shouldDeferFullCatalogEpgWhileLive()) return
        val restKey = "startup-rest"
        if (iconPrefetchJobs[restKey]?.isActive == true) return
        iconPrefetchJobs[restKey] = epgScope.launch {
            try {
                // The rest job waits LIVE_UI_ICON_STARTUP_DELAY_MS, then for playback to settle,
                // and checks the defer rule once more before fetching.
                delay(LIVE_UI_ICON_STARTUP_DELAY_MS)
                playbackResourceGate.awaitLivePlaybackSettleComplete()
                if (playbackResourceGate.shouldDeferFullCatalogEpgWhileLive()) return@launch
                ChannelIconPrefetcher.prefetch(
                    appContext,
                    remaining.map { it.stream_id to it.stream_icon },
                    false,
                )
            } finally {
                iconPrefetchJobs.remove(restKey)
            }
        }
    }

    fun boostGroupIconPrefetch(
        groupCategory: String?,
        allChannels: List<XtreamLiveStream>,
        favoriteIds: Set<Int>,
    ) {
        appContext ?: return
        val groupChannels = filterChannelsForGroup(allChannels, groupCategory, favoriteIds)
        if (groupChannels.isEmpty()) return
        val key = "group-icons-${groupCategory ?: "all"}"
        if (iconPrefetchJobs[key]?.isActive == true) return
        iconPrefetchJobs[key] = epgScope.launch {
            try {
                playbackResourceGate.awaitLivePlaybackSettleComplete()
                // Low-tier devices fetch only the first part of the group, sized by the EPG window
                // but at least 8. Example: a window of 5 fetches 8 icons.
                val toPrefetch = if (deviceProfile.isLowTier) {
                    groupChannels.take(deviceProfile.liveUiEpgWindow.coerceAtLeast(8))
                } else {
                    groupChannels
                }
                ChannelIconPrefetcher.prefetch(
                    appContext,
                    toPrefetch.map { it.stream_id to it.stream_icon },
                )
            } finally {
                iconPrefetchJobs.remove(key)
            }
        }
    }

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
        // The key joins the portal fingerprint and group with a control character, so boosts are
        // per portal and per group and cannot collide with either part.
        val boostKey = "$fp\u0001$groupKey"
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
                // Progress is reported against the bulk catalog when one is recorded. Example:
                // with no bulk channels and a group of 30, the total is 30 and the base is 0.
                val totalCatalog = bulkEpgChannels.size.coerceAtLeast(groupChannels.size)
                val baseProcessed = bulkEpgChannels.count { epgCache.hasLiveBrowseDepthStored(fp, it.stream_id) }
                prefetchStartupShortEpg(session, pending, fp, totalCatalog, baseProcessed)
                epgLog { "group boost done group=${groupCategory ?: "all"} fp=$fp" }
                epgCache.notifyUpdated()
            } finally {
                epgGroupBoostJobs.remove(boostKey)
            }
        }
    }

    fun resumeIncompleteBulkEpg(reason: String) {
        // Only overlay-triggered resumes, matched case-insensitively in the reason, are refused
        // while live EPG is deferred; other reasons go through.
        if (playbackResourceGate.shouldDeferFullCatalogEpgWhileLive() && reason.contains("overlay", true)) {
            epgLog { "bulk short-EPG resume skipped ($reason) — live LOW defer" }
            return
        }
        resumeBulkEpgIfNeeded(reason)
    }

    internal fun resumeBulkEpgIfNeeded(reason: String) {
        // Needs a recorded bulk target and no active bulk job for that portal; otherwise nothing
        // happens.
        val session = bulkEpgSession ?: return
        val channels = bulkEpgChannels
        if (channels.isEmpty()) return
        val fp = liveCatalogFingerprint(session)
        if (epgPrefetchJobs[fp]?.isActive == true) return
        epgScope.launch {
            ensureBulkShortEpgComplete(channels, session, fp, reason)
        }
    }

    private fun scheduleLiveBrowseEpgDeepen(session: UserSession, channels: List<XtreamLiveStream>, fp: String) {
        // One deepen job per fingerprint; it removes itself when it ends, so a later call can
        // start again.
        if (epgDeepenJobs[fp]?.isActive == true) return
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
        playbackResourceGate.awaitLivePlaybackSettleComplete()
        // Startup mode uses the device's full parallelism, capped by the gate's value when that is
        // positive. Example: full 6 and gate 2 give 2; gate 0 gives 6. Otherwise the gate's value
        // is used.
        val parallelism = if (startupMode && !playbackResourceGate.shouldPauseBulkBackgroundWork()) {
            minOf(deviceProfile.epgParallelFull, playbackResourceGate.effectiveEpgParallelism().takeIf { it > 0 } ?: deviceProfile.epgParallelFull)
        } else {
            playbackResourceGate.effectiveEpgParallelism()
        }
        // Zero parallelism means no work now. Returning here also keeps Semaphore from being built
        // with zero permits, which it rejects.
        if (parallelism <= 0) return
        val prefetchSemaphore = Semaphore(parallelism)
        val progressLock = Any()
        // Each channel runs fetchLiveBrowseEpgUnlessStored under the panel HTTP permit, which fills the
        // memory cache as well as the store.
        prefetchChannelsInParallel(
            pending = pending,
            sem = prefetchSemaphore,
            onChannelDone = onChannelDone,
            lock = progressLock,
            startupMode = startupMode,
            completed = Ref.IntRef(),
            fp = fingerprint,
            session = session,
            progressBase = progressBase,
            progressTotal = progressTotal,
        )
    }

    private suspend fun prefetchLiveBrowseEpgDepth(
        session: UserSession,
        channels: List<XtreamLiveStream>,
        fingerprint: String,
    ) {
        // Default arguments mean non-startup mode: stored channels are skipped and progress is
        // measured against this list.
        prefetchStartupShortEpg(
            session = session,
            channels = channels,
            fingerprint = fingerprint,
        )
        // Listeners are notified immediately instead of through the regular notify path used
        // elsewhere.
        epgCache.notifyUpdatedImmediate()
    }

    fun loadFullEpgForCatchup(session: UserSession, channels: List<XtreamLiveStream>) {
        // The guide or catch-up flag is set before any early return, so it holds even when there
        // is no repository or no channels.
        playbackResourceGate.setGuideOrCatchupUiActive(true)
        val fingerprint = liveCatalogFingerprint(session)
        val repo = epgRepository ?: return
        val needingImport = channels.distinctBy { it.stream_id }

        if (needingImport.isEmpty()) return
        // A running full import for this portal makes the call a no-op, after the UI flag has been
        // set.
        if (fullEpgJobs[fingerprint]?.isActive == true) return

        val total = needingImport.size.coerceAtLeast(1)
        updateBackgroundEpgProgress(0, total)
        val job = epgScope.launch {
            try {
                // Import failures are swallowed, so listeners are still notified and the short-EPG
                // fallback still starts.
                runCatching {
                    repo.importXmlTv(
                        session = session,
                        channels = needingImport,
                    ) { processed, t ->
                        updateBackgroundEpgProgress(processed, t)
                    }
                }
                epgCache.notifyUpdated()

                // The fallback runs as its own job, so finally below marks progress complete
                // without waiting for it.
                startFullEpgShortFallback(session, needingImport, fingerprint)
            } finally {
                fullEpgJobs.remove(fingerprint)
                // Progress ends at total/total whether the import succeeded, failed or was
                // cancelled.
                updateBackgroundEpgProgress(total, total)
            }
        }
        fullEpgJobs[fingerprint] = job
    }

    private fun startFullEpgShortFallback(
        session: UserSession,
        needingImport: List<XtreamLiveStream>,
        fingerprint: String,
    ) {
        epgScope.launch {
            runCatching {
                // Failures are logged as a warning, not rethrown, so they do not reach the
                // supervisor scope.
                prefetchShortEpgWhereBackfillNeeded(needingImport, session, fingerprint)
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
        // Permit count follows the gate's parallelism at the moment the fallback starts.
        val fallbackSemaphore = Semaphore(playbackResourceGate.effectiveEpgParallelism())
        val progressLock = Any()
        coroutineScope {
            needingImport.map { channel ->
                launch {
                    fallbackSemaphore.withPermit {
                        try {
                            if (!epgCache.hasLiveBrowseDepthStored(fingerprint, channel.stream_id)) {
                                epgRepository?.fetchShortEpg(session, fingerprint, channel)
                            }
                        } catch (expected: CancellationException) {
                            throw expected
                        } catch (ignored: Throwable) {
                            // Per-channel failures shouldn't block the rest
                        } finally {
                            // Counted under the lock in finally, so each channel advances progress
                            // exactly once, whether it was skipped, fetched or failed. Example: 10
                            // channels end at 10/10.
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

        // No group and no favourites, so the prioritized path treats every channel as phase 1.
        startPrioritizedEpgPrefetch(session, needingFetch, null, emptySet())
    }

    fun startLiveBrowseEpgDeepen(session: UserSession, channels: List<XtreamLiveStream>) {
        val fp = liveCatalogFingerprint(session)
        val unique = channels.distinctBy { it.stream_id }
        if (unique.isEmpty()) return
        // While full-catalog EPG is deferred during live playback, only the first window of
        // channels is deepened, with at least 8.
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
        val bulkActive = epgPrefetchJobs[fp]?.isActive == true
        fullEpgJobs.remove(fp)?.cancel()
        epgDeepenJobs.remove(fp)?.cancel()
        if (bulkActive) {
            // The count is only for the log line; the running bulk job is left untouched.
            val pending = bulkEpgChannels.count { epgCache.needsLiveBrowseDepthBackfill(fp, it.stream_id) }
            epgLog { "bulk short-EPG continues through memory release fp=$fp pending~=$pending" }
        } else {
            // With no bulk job running, an unfinished bulk target is resumed so the memory release
            // does not leave EPG incomplete.
            resumeBulkEpgIfNeeded("memory release")
        }
        epgCache.releaseMemory(fp)
        synchronized(vodCacheLock) { vodStreams.clear() }
        synchronized(seriesCacheLock) { seriesByCategory.clear() }
        detailCache.clear()
        // Image cache clearing is wrapped in runCatching, so a failure there does not stop the
        // rest of the release.
        runCatching { appContext?.let { Coil.imageLoader(it).memoryCache?.clear() } }
        // Extras indexes are released last, 750 ms after the other caches, and the caller suspends
        // until that is done.
        delay(750)
        extrasRepository.releaseInMemoryIndexes(session)
    }

    fun onMemoryPressure(level: Int) {
        // Critical covers TRIM_MEMORY_COMPLETE and up, plus RUNNING_CRITICAL.
        val critical = level >= ComponentCallbacks2.TRIM_MEMORY_COMPLETE ||
            level == ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL
        // Because RUNNING_LOW is the lowest level checked with >=, every non-critical level from
        // RUNNING_LOW up lands here, including UI_HIDDEN and BACKGROUND. RUNNING_MODERATE matches
        // neither branch.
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
                // The hot cache is halved, but kept at 16 channels or more. Example: a cap of 200
                // trims to 100. Full and deepen jobs stop, while bulk, boost and icon jobs keep
                // running.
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
        // Sampled before cancelling, only to decide whether to log that a bulk pass was stopped.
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
        bulkEpgSession = null
        bulkEpgChannels = emptyList()
        val cur = _startupState.value
        // Only the EPG counters reset; the phase and overall progress stay as they were.
        _startupState.value = cur.copy(epgBulkInProgress = false, epgTotalUnits = 0, epgCompletedUnits = 0)
    }

    /** Stops EPG work and frees the leaving portal's caches on this device. */
    fun onPortalSwitch(leavingSession: UserSession) {
        cancelAllEpgWork()
        // The live catalog and detail caches are cleared completely, while the VOD and series
        // caches are cleared only when they belong to the leaving portal.
        liveCatalogCache.clear()
        detailCache.clear()
        // Extras indexes are released on epgScope so this non-suspending call returns at once.
        epgScope.launch { extrasRepository.releaseInMemoryIndexes(leavingSession) }
        val leavingFp = liveCatalogFingerprint(leavingSession)
        synchronized(vodCacheLock) {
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
        // Cleared on every switch, whatever portal it held.
        lastPortalFp = null
    }

    fun clearAll(session: UserSession? = null) {
        liveCatalogCache.clear()
        detailCache.clear()
        extrasRepository.clear(session)
        // A null session resets the VOD, series and extras keys without checking owners. Only the
        // per-portal branch below touches the EPG cache.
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

    private suspend fun loadAndSplitLiveCatalog(session: UserSession): LiveCatalogSplit =
        run {
            // Categories and streams are fetched one after the other. An error from either
            // propagates, and then nothing is cached.
            val categories = api.getLiveCategories(session)
            val channels = api.getLiveStreams(session)
            // One fetch caches the TV and radio parts together, so whichever of the live or radio
            // catalogs is asked for first fills the other.
            splitLiveCatalog(categories, channels).also { split ->
                liveCatalogCache.put(session, split)
            }
        }

    // Catalog loaders for live, radio, VOD and series content, plus index and playback
    // URL helpers that delegate to the extras repository.
    suspend fun ensureLiveCatalog(session: UserSession): Pair<List<XtreamCategory>, List<XtreamLiveStream>> = withContext(Dispatchers.IO) {
        // A matching cached split is returned without any network call.
        liveCatalogCache.getTvIfMatch(session)?.let { return@withContext it }
        val split = loadAndSplitLiveCatalog(session)
        split.tvCategories to split.tvChannels
    }

    suspend fun ensureRadioCatalog(session: UserSession): Pair<List<XtreamCategory>, List<XtreamLiveStream>> = withContext(Dispatchers.IO) {
        liveCatalogCache.getRadioIfMatch(session)?.let { return@withContext it }
        loadAndSplitLiveCatalog(session)
        // Reads back the split just cached; an empty pair is returned if the cache still holds no
        // radio data.
        liveCatalogCache.getRadioIfMatch(session) ?: (emptyList<XtreamCategory>() to emptyList())
    }

    suspend fun getVodCategories(session: UserSession): List<XtreamCategory> = withContext(Dispatchers.IO) {
        loadVodCategories(session)
    }

    suspend fun getVodStreams(session: UserSession, categoryId: String): List<XtreamVodStream> = withContext(Dispatchers.IO) {
        loadVodStreams(session, categoryId)
    }

    suspend fun ensureFullVodIndex(session: UserSession): List<XtreamVodStream> = withContext(Dispatchers.IO) {
        val categories = getVodCategories(session)
        // Categories are loaded or taken from cache first, then the repository builds the full
        // index by fetching categories with the device's extras parallelism.
        extrasRepository.ensureVodIndex(
            session = session,
            categories = categories,
            loadCategory = { categoryId -> fetchVodStreamsForCategory(session, categoryId) },
            maxParallel = deviceProfile.extrasIndexParallel,
        )
    }

    fun hasWarmVodIndex(session: UserSession): Boolean = extrasRepository.hasWarmVodIndex(session)

    fun hasWarmSeriesIndex(session: UserSession): Boolean = extrasRepository.hasWarmSeriesIndex(session)

    fun vodIndexSnapshot(session: UserSession): List<XtreamVodStream> = extrasRepository.vodIndexOrEmpty(session)

    suspend fun ensureFullSeriesIndex(session: UserSession): List<XtreamSeries> = withContext(Dispatchers.IO) {
        val categories = getSeriesCategories(session)
        extrasRepository.ensureSeriesIndex(
            session = session,
            categories = categories,
            loadCategory = { categoryId -> fetchSeriesForCategory(session, categoryId) },
            maxParallel = deviceProfile.extrasIndexParallel,
        )
    }

    suspend fun resolveVodPlaybackUrls(session: UserSession, stream: XtreamVodStream): Pair<String, String?> =
        withContext(Dispatchers.IO) {
            extrasRepository.resolveVodPlaybackUrls(session, stream)
        }

    fun resolveSeriesEpisodePlaybackUrls(session: UserSession, episode: XtreamEpisode): Pair<String, String?> =
        extrasRepository.resolveSeriesEpisodePlaybackUrls(session, episode)

    suspend fun getVodInfo(session: UserSession, vodId: String): XtreamVodInfoDetail? = withContext(Dispatchers.IO) {
        loadVodInfo(session, vodId)
    }

    suspend fun getSeriesCategories(session: UserSession): List<XtreamCategory> = withContext(Dispatchers.IO) {
        getSeriesCategoriesCached(session)
    }

    suspend fun getSeries(session: UserSession, categoryId: String): List<XtreamSeries> = withContext(Dispatchers.IO) {
        getSeriesCached(session, categoryId)
    }

    suspend fun getSeriesInfo(session: UserSession, seriesId: String): XtreamSeriesInfo? = withContext(Dispatchers.IO) {
        getSeriesInfoCached(session, seriesId)
    }

    /**
     * Makes sure the Live TV catalog is loaded, on the IO dispatcher, and returns
     * the outcome as a [Result] instead of throwing.
     */
    suspend fun prefetchLiveCatalog(
        session: UserSession,
    ): Result<Pair<List<XtreamCategory>, List<XtreamLiveStream>>> =
        withContext(Dispatchers.IO) {
            // ensureLiveCatalog already switches to IO; runCatching turns its exceptions,
            // including network errors, into a failed Result.
            runCatching { ensureLiveCatalog(session) }
        }

    suspend fun prefetchExtrasInBackground(session: UserSession) {
        withContext(Dispatchers.IO) {
            // The gate is checked again before every step, so warm-up can stop between steps once
            // it asks for a pause; steps already running finish.
            if (playbackResourceGate.shouldPauseInactivePortalWarmup()) return@withContext
            val fp = liveCatalogFingerprint(session)
            val hasVod = extrasRepository.vodIndexOrEmpty(session).isNotEmpty()
            val hasSeries = extrasRepository.seriesIndexOrEmpty(session).isNotEmpty()
            // Skipped only when this portal was already prefetched and both indexes are non-empty.
            // Otherwise the key is set before the work, and each step's failure is swallowed.
            if (extrasPrefetchKey == fp && hasVod && hasSeries) return@withContext
            extrasPrefetchKey = fp

            if (playbackResourceGate.shouldPauseInactivePortalWarmup()) return@withContext
            runCatching { getVodCategories(session) }
            if (playbackResourceGate.shouldPauseInactivePortalWarmup()) return@withContext
            runCatching { getSeriesCategories(session) }
            if (playbackResourceGate.shouldPauseInactivePortalWarmup()) return@withContext
            runCatching { ensureFullVodIndex(session) }
            if (playbackResourceGate.shouldPauseInactivePortalWarmup()) return@withContext
            runCatching { ensureFullSeriesIndex(session) }
        }
    }

    /**
     * A hit carries either a VOD stream or a series; the other field is null.
     */
    data class TitleSearchHit(
        val label: String,
        val imageUrl: String,
        val vod: XtreamVodStream?,
        val series: XtreamSeries?,
    )

    suspend fun searchTitles(
        session: UserSession,
        query: String,
        limit: Int = 120,
    ): List<TitleSearchHit> = withContext(Dispatchers.IO) {
        /**
         * Blank or whitespace-only queries return no hits without searching.
         */
        if (query.isBlank()) return@withContext emptyList()
        titleSearchHits(query, session, limit)
    }
}

/** Delay before prefetching icons for channels outside the startup group. */
private const val LIVE_UI_ICON_STARTUP_DELAY_MS = 60_000L
