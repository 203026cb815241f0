package com.valtenix.tv.catalog

import com.valtenix.shared.model.UserSession
import com.valtenix.shared.model.XtreamCategory
import com.valtenix.shared.model.XtreamLiveStream
import com.valtenix.shared.model.XtreamSeries
import com.valtenix.shared.model.XtreamVodStream
import com.valtenix.tv.liveCatalogFingerprint
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class TvCatalogService(
    private val api: XtreamApi = XtreamApi(),
    private val idle: IdleResourceGate = IdleResourceGate(),
    /** Tells background warm-up when it should pause. */
    val playbackResourceGate: PlaybackResourceGate = PlaybackResourceGate(),
    tvLivePrefs: TvLiveSessionPrefs = TvLiveSessionPrefs(),
    private val playerHistoryPrefs: PlayerHistoryPrefs = PlayerHistoryPrefs(),
    val liveMemoryCache: LiveMemoryCache = LiveMemoryCache(),
) {
    private val baseLiveRepository = LiveCatalogRepository(
        api = api,
        cache = tvLivePrefs,
        playerHistoryPrefs = playerHistoryPrefs,
    )

    val liveRepository = CachedLiveCatalogRepository(baseLiveRepository, liveMemoryCache)
    val extrasRepository = ExtrasCatalogRepository(
        api = api,
        liveRepository = liveRepository,
        playerHistoryPrefs = playerHistoryPrefs,
        idle = idle,
    )

    /**
     * SupervisorJob keeps one failed background job from cancelling the others launched on this
     * scope.
     */
    private val appScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /** Fingerprint of the session whose extras were last prefetched. */
    @Volatile
    private var extrasPrefetchKey: String? = null
    private var vodCategories: List<XtreamCategory>? = null
    private var seriesCategories: List<XtreamCategory>? = null
    internal fun scheduleLiveShelfBackgroundPreload(session: UserSession) {
        // Pending pipelines and the refresh ticker are cancelled first so a repeated call does not
        // leave two preloads or two tickers running.
        baseLiveRepository.cancelPendingBackgroundPipelines()
        liveRepository.cancelPeriodicRefreshTicker()
        appScope.launch(Dispatchers.IO) {
            // Failures are swallowed; the memory cache is only updated after the fresh catalog has
            // been persisted.
            runCatching {
                val (_, fresh) = baseLiveRepository.loadFreshFullCatalog(session, requestId = null)
                baseLiveRepository.persistFullCatalog(session, fresh)
                liveMemoryCache.putFull(
                    liveCatalogFingerprint(session),
                    fresh.first,
                    fresh.second,
                    playerHistoryPrefs.hasHistorySnapshot(playerHistoryFp(session)),
                )
            }
            // Sits outside runCatching, so the periodic refresh starts even when the full catalog
            // load or persist fails.
            liveRepository.startPeriodicLiveCatalogRefresh()
        }
    }

    /**
     * Makes sure the Live TV catalog is loaded, on the IO dispatcher, and returns
     * the outcome as a [Result] instead of throwing.
     */
    suspend fun prefetchLiveCatalog(
        session: UserSession,
    ): Result<Pair<List<XtreamCategory>, List<XtreamLiveStream>>> =
        withContext(Dispatchers.IO) {
            // Exceptions from ensureLiveCatalog become a failed Result rather than propagating to
            // the caller.
            runCatching { ensureLiveCatalog(session) }
        }

    suspend fun prefetchExtrasInBackground(session: UserSession) {
        withContext(Dispatchers.IO) {
            // The gate is checked again before each step so that playback starting mid-prefetch
            // stops the warm-up at the next boundary instead of after all four loads.
            if (playbackResourceGate.shouldPauseInactivePortalWarmup()) return@withContext
            val fp = liveCatalogFingerprint(session)
            val hasVod = extrasRepository.vodIndexOrEmpty(session).isNotEmpty()
            val hasSeries = extrasRepository.seriesIndexOrEmpty(session).isNotEmpty()
            // Skips only when the same session was already prefetched and both indexes are
            // non-empty; an empty index for the same session triggers another attempt.
            if (extrasPrefetchKey == fp && hasVod && hasSeries) return@withContext
            extrasPrefetchKey = fp

            if (playbackResourceGate.shouldPauseInactivePortalWarmup()) return@withContext
            // Each step is wrapped separately so one failing category or index load does not stop
            // the later ones.
            runCatching { getVodCategories(session) }
            if (playbackResourceGate.shouldPauseInactivePortalWarmup()) return@withContext
            runCatching { getSeriesCategories(session) }
            if (playbackResourceGate.shouldPauseInactivePortalWarmup()) return@withContext
            runCatching { ensureFullVodIndex(session) }
            if (playbackResourceGate.shouldPauseInactivePortalWarmup()) return@withContext
            runCatching { ensureFullSeriesIndex(session) }
        }
    }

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
         * A blank query returns no hits without reaching the search.
         */
        if (query.isBlank()) return@withContext emptyList()
        titleSearchHits(query, this@TvCatalogService, session, limit)
    }

    private companion object
}
