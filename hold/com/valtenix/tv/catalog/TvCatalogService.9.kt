package com.valtenix.tv.catalog

import com.valtenix.common.device.DeviceResourceProfile
import com.valtenix.shared.model.UserSession
import com.valtenix.shared.model.XtreamCategory
import com.valtenix.shared.model.XtreamEpisode
import com.valtenix.shared.model.XtreamLiveStream
import com.valtenix.shared.model.XtreamSeries
import com.valtenix.shared.model.XtreamSeriesInfo
import com.valtenix.shared.model.XtreamVodInfoDetail
import com.valtenix.shared.model.XtreamVodStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Catalog loaders for live, radio, VOD and series content, plus index and playback
// URL helpers that delegate to the extras repository.
class TvCatalogService(
    private val deviceProfile: DeviceResourceProfile,
    private val extrasRepository: ExtrasCatalogRepository,
) {
    private var vodCategories: List<XtreamCategory>? = null
    private var seriesCategories: List<XtreamCategory>? = null

    suspend fun ensureLiveCatalog(session: UserSession): Pair<List<XtreamCategory>, List<XtreamLiveStream>> = withContext(Dispatchers.IO) {
        // A cache hit only counts when it was built for this same session, so switching accounts
        // forces a reload instead of showing another session's channels.
        liveCatalogCache.getTvIfMatch(session)?.let { return@withContext it }
        // One load fills both the TV and radio halves of the cache, so a later radio request for
        // the same session can skip the network.
        val split = loadAndSplitLiveCatalog(session)
        split.tvCategories to split.tvChannels
    }

    suspend fun ensureRadioCatalog(session: UserSession): Pair<List<XtreamCategory>, List<XtreamLiveStream>> = withContext(Dispatchers.IO) {
        liveCatalogCache.getRadioIfMatch(session)?.let { return@withContext it }
        loadAndSplitLiveCatalog(session)
        // The split step fills the radio cache as a side effect; if the cache still does not match
        // the session afterwards, callers get empty lists rather than null.
        liveCatalogCache.getRadioIfMatch(session) ?: (emptyList<XtreamCategory>() to emptyList())
    }

    suspend fun getVodCategories(session: UserSession): List<XtreamCategory> = withContext(Dispatchers.IO) {
        extrasRepository.getVodCategories(session)
    }

    suspend fun getVodStreams(session: UserSession, categoryId: String): List<XtreamVodStream> = withContext(Dispatchers.IO) {
        extrasRepository.getVodStreams(session, categoryId)
    }

    suspend fun ensureFullVodIndex(session: UserSession): List<XtreamVodStream> = withContext(Dispatchers.IO) {
        val categories = getVodCategories(session)
        // Category streams are fetched through the callback, at most
        // deviceProfile.extrasIndexParallel at a time, which keeps the parallel load within what
        // the device profile allows.
        extrasRepository.ensureVodIndex(
            session = session,
            categories = categories,
            callback = { categoryId -> getVodStreams(session, categoryId) },
            maxParallel = deviceProfile.extrasIndexParallel,
        )
    }

    /**
     * Non-suspending check that lets callers decide whether ensureFullVodIndex would have to load
     * anything.
     */
    fun hasWarmVodIndex(session: UserSession): Boolean = extrasRepository.hasWarmVodIndex(session)

    fun hasWarmSeriesIndex(session: UserSession): Boolean = extrasRepository.hasWarmSeriesIndex(session)

    fun vodIndexSnapshot(session: UserSession): List<XtreamVodStream> = extrasRepository.vodIndexOrEmpty(session)

    suspend fun ensureFullSeriesIndex(session: UserSession): List<XtreamSeries> = withContext(Dispatchers.IO) {
        val categories = getSeriesCategories(session)
        extrasRepository.ensureSeriesIndex(
            session = session,
            categories = categories,
            callback = { categoryId -> getSeries(session, categoryId) },
            maxParallel = deviceProfile.extrasIndexParallel,
        )
    }

    /**
     * The pair holds two playback URLs; which one comes first is set by the repository.
     */
    suspend fun resolveVodPlaybackUrls(session: UserSession, stream: XtreamVodStream): Pair<String, String> =
        withContext(Dispatchers.IO) {
            extrasRepository.resolveVodPlaybackUrls(session, stream)
        }

    /**
     * Unlike the VOD variant, this runs on the caller's dispatcher, so it must stay free of
     * blocking work.
     */
    fun resolveSeriesEpisodePlaybackUrls(session: UserSession, episode: XtreamEpisode): Pair<String, String> =
        extrasRepository.resolveSeriesEpisodePlaybackUrls(session, episode)

    suspend fun getVodInfo(session: UserSession, vodId: String): XtreamVodInfoDetail = withContext(Dispatchers.IO) {
        extrasRepository.getVodInfo(session, vodId)
    }

    suspend fun getSeriesCategories(session: UserSession): List<XtreamCategory> = withContext(Dispatchers.IO) {
        extrasRepository.getSeriesCategories(session)
    }

    suspend fun getSeries(session: UserSession, categoryId: String): List<XtreamSeries> = withContext(Dispatchers.IO) {
        extrasRepository.getSeries(session, categoryId)
    }

    suspend fun getSeriesInfo(session: UserSession, seriesId: String): XtreamSeriesInfo = withContext(Dispatchers.IO) {
        extrasRepository.getSeriesInfo(session, seriesId)
    }

}
