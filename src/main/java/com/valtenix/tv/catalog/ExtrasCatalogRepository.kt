/*
 * Keeps in-memory VOD and series catalog indexes for one provider fingerprint at a time, each
 * paired with an id lookup map, all guarded by one lock. ensureVodIndex and ensureSeriesIndex fill
 * them by trying memory first, then the optional disk cache, then a bulk API call, then
 * per-category loads with bounded parallelism. Each result is published under the lock and saved
 * to disk. Readers return data only when the stored key matches the session's current fingerprint.
 * Per-VOD playback metadata is cached separately under fingerprint-plus-id keys and passed to the
 * shared URL resolvers.
 */
package com.valtenix.tv.catalog

import com.valtenix.shared.model.UserSession
import com.valtenix.shared.model.XtreamCategory
import com.valtenix.shared.model.XtreamEpisode
import com.valtenix.shared.model.XtreamSeries
import com.valtenix.shared.model.XtreamVodStream
import com.valtenix.shared.network.XtreamApiClient
import com.valtenix.tv.liveCatalogFingerprint
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

/**
 * Repository for VOD and Series catalogs.
 * Indexes are cached per provider fingerprint.
 */
class ExtrasCatalogRepository(
    private val api: XtreamApiClient,
    private val disk: ExtrasDiskIndexCache? = null,
) {
    /**
     * Guards every index field and vodPlaybackMeta. Network and disk work runs outside it, so two
     * concurrent ensure calls for the same fingerprint can both fetch, and the later publish wins.
     */
    private val lock = Any()
    /**
     * Fingerprint that owns vodIndex and vodById, or null when nothing is loaded. Publishing a
     * different fingerprint replaces the previous provider's data.
     */
    private var vodIndexKey: String? = null
    private var vodIndex: List<XtreamVodStream> = listOf()
    /**
     * Built from vodIndex by publishVodIndex. If the list repeats a stream_id, the later entry
     * wins here while the list keeps both.
     */
    private val vodById = linkedMapOf<Int, XtreamVodStream>()

    private var seriesIndexKey: String? = null
    private var seriesIndex: List<XtreamSeries> = listOf()
    private val seriesById = linkedMapOf<Int, XtreamSeries>()

    /**
     * A null session wipes all in-memory state but leaves the disk cache untouched. A given
     * session drops only the indexes keyed to its fingerprint, plus its playback meta and disk
     * entries.
     */
    fun clear(session: UserSession? = null) {
        synchronized(lock) {
            if (session == null) {
                vodIndexKey = null
                vodIndex = listOf()
                vodById.clear()
                seriesIndexKey = null
                seriesIndex = listOf()
                seriesById.clear()
                vodPlaybackMeta.clear()
                return
            }
            val fp = liveCatalogFingerprint(session)
            if (vodIndexKey == fp) {
                vodIndexKey = null
                vodIndex = listOf()
                vodById.clear()
            }
            if (seriesIndexKey == fp) {
                seriesIndexKey = null
                seriesIndex = listOf()
                seriesById.clear()
            }
            // This provider's playback meta and disk snapshots go whether or not its indexes are
            // in memory now.
            vodPlaybackMeta.keys.removeAll { it.startsWith("$fp\u0001") }
            disk?.clear(fp)
        }
    }

    /** In-RAM indexes only — disk snapshots remain. */
    suspend fun releaseInMemoryIndexes(session: UserSession?) {
        // Only drops indexes keyed to this session's fingerprint. Playback meta and disk snapshots
        // stay, so a later ensure call can reload from disk without the network.
        synchronized(lock) {
            val fp = liveCatalogFingerprint(session)
            if (vodIndexKey == fp) {
                vodIndexKey = null
                vodIndex = listOf()
                vodById.clear()
            }
            if (seriesIndexKey == fp) {
                seriesIndexKey = null
                seriesIndex = listOf()
                seriesById.clear()
            }
        }
    }

    fun vodIndexOrEmpty(session: UserSession): List<XtreamVodStream> =
        synchronized(lock) {
            val fp = liveCatalogFingerprint(session)
            // Hands out the stored list itself. It is empty whenever a different provider's index
            // is loaded.
            if (vodIndexKey == fp) vodIndex else listOf()
        }

    fun seriesIndexOrEmpty(session: UserSession): List<XtreamSeries> =
        synchronized(lock) {
            val fp = liveCatalogFingerprint(session)
            if (seriesIndexKey == fp) seriesIndex else listOf()
        }

    fun hasWarmVodIndex(session: UserSession): Boolean =
        synchronized(lock) {
            // An empty published index counts as cold, so ensureVodIndex will try to load it
            // again.
            vodIndexKey == liveCatalogFingerprint(session) && vodIndex.isNotEmpty()
        }

    fun hasWarmSeriesIndex(session: UserSession): Boolean =
        synchronized(lock) {
            seriesIndexKey == liveCatalogFingerprint(session) && seriesIndex.isNotEmpty()
        }

    fun findVod(session: UserSession, streamId: Int): XtreamVodStream? =
        synchronized(lock) {
            // A fingerprint mismatch yields null even if the id exists in the other provider's
            // map.
            if (vodIndexKey != liveCatalogFingerprint(session)) return null
            vodById[streamId]
        }

    fun findSeries(session: UserSession, seriesId: Int): XtreamSeries? =
        synchronized(lock) {
            if (seriesIndexKey != liveCatalogFingerprint(session)) return null
            seriesById[seriesId]
        }

    /**
     * Lookup order is memory, disk, bulk API, then per-category loads. The first non-empty source
     * wins, and the per-category result is used even if empty.
     */
    suspend fun ensureVodIndex(
        session: UserSession,
        categories: List<XtreamCategory>,
        loadCategory: suspend (String) -> List<XtreamVodStream>,
        maxParallel: Int = 4,
    ): List<XtreamVodStream> {
        val fp = liveCatalogFingerprint(session)
        synchronized(lock) {
            // An index that is in memory but empty falls through and is reloaded.
            if (vodIndexKey == fp && vodIndex.isNotEmpty()) return vodIndex
        }
        // An empty disk snapshot is ignored rather than published.
        disk?.loadVod(fp)?.let { cached ->
            if (cached.isNotEmpty()) {
                synchronized(lock) { publishVodIndex(fp, cached) }
                return cached
            }
        }
        // Any failure or empty result from the uncategorized request falls through to loading
        // category by category.
        val bulk = runCatching { api.getVodStreams(session, null) }.getOrNull()
        if (!bulk.isNullOrEmpty()) {
            synchronized(lock) { publishVodIndex(fp, bulk) }
            disk?.saveVod(fp, bulk)
            return bulk
        }
        // If any loadCategory throws, coroutineScope cancels the sibling loads and rethrows, so
        // nothing is published or saved.
        val merged = coroutineScope {
            // Values below 1 become 1. For example, 10 categories with maxParallel 4 run at most 4
            // loads at once.
            val sem = Semaphore(maxParallel.coerceAtLeast(1))
            // awaitAll keeps category order, so distinctBy keeps the first occurrence. A stream
            // listed in two categories appears once.
            categories.map { cat -> async { sem.withPermit { loadCategory(cat.category_id) } } }
                .awaitAll()
                .flatten()
                .distinctBy { it.stream_id }
        }
        // An empty merge is still published and saved, yet hasWarmVodIndex reports cold and the
        // next call retries.
        synchronized(lock) { publishVodIndex(fp, merged) }
        disk?.saveVod(fp, merged)
        return merged
    }

    /**
     * Same flow as ensureVodIndex for series, with duplicates removed by series_id.
     */
    suspend fun ensureSeriesIndex(
        session: UserSession,
        categories: List<XtreamCategory>,
        loadCategory: suspend (String) -> List<XtreamSeries>,
        maxParallel: Int = 4,
    ): List<XtreamSeries> {
        val fp = liveCatalogFingerprint(session)
        synchronized(lock) {
            if (seriesIndexKey == fp && seriesIndex.isNotEmpty()) return seriesIndex
        }
        disk?.loadSeries(fp)?.let { cached ->
            if (cached.isNotEmpty()) {
                synchronized(lock) { publishSeriesIndex(fp, cached) }
                return cached
            }
        }
        val bulk = runCatching { api.getSeries(session, null) }.getOrNull()
        if (!bulk.isNullOrEmpty()) {
            synchronized(lock) { publishSeriesIndex(fp, bulk) }
            disk?.saveSeries(fp, bulk)
            return bulk
        }
        val merged = coroutineScope {
            val sem = Semaphore(maxParallel.coerceAtLeast(1))
            categories.map { cat -> async { sem.withPermit { loadCategory(cat.category_id) } } }
                .awaitAll()
                .flatten()
                .distinctBy { it.series_id }
        }
        synchronized(lock) { publishSeriesIndex(fp, merged) }
        disk?.saveSeries(fp, merged)
        return merged
    }

    /**
     * Fields default to empty when get_vod_info returns no movie_data.
     */
    data class VodPlaybackMeta(
        val containerExtension: String = "",
        val directSource: String = "",
    )

    private val vodPlaybackMeta = linkedMapOf<String, VodPlaybackMeta>()

    /**
     * Loads container_extension + direct_source from get_vod_info, cached per provider fingerprint.
     */
    suspend fun vodPlaybackMeta(session: UserSession, vodId: String): VodPlaybackMeta? {
        val fp = liveCatalogFingerprint(session)
        val key = "$fp\u0001$vodId"
        synchronized(lock) {
            vodPlaybackMeta[key]?.let { return it }
        }
        /**
         * Cancellation is rethrown so the caller's scope stops. Other failures return null and are
         * not cached, so the next call retries.
         */
        val info = try {
            api.getVodInfo(session, vodId)
        } catch (expected: CancellationException) {
            throw expected
        } catch (e: Exception) {
            return null
        }
        val meta = VodPlaybackMeta(
            containerExtension = info.movie_data?.container_extension.orEmpty(),
            directSource = info.movie_data?.direct_source.orEmpty(),
        )
        /**
         * A successful lookup is cached even when both fields are empty.
         */
        synchronized(lock) { vodPlaybackMeta[key] = meta }
        return meta
    }

    suspend fun resolveVodPlaybackUrls(
        session: UserSession,
        stream: XtreamVodStream,
    ): Pair<String, String?> {
        // When metadata cannot be loaded, the resolver receives null for both info values.
        val meta = vodPlaybackMeta(session, stream.stream_id.toString())
        return com.valtenix.shared.network.resolveVodPlaybackUrls(
            session = session,
            stream = stream,
            infoContainerExtension = meta?.containerExtension,
            infoDirectSource = meta?.directSource,
        )
    }

    fun resolveSeriesEpisodePlaybackUrls(
        session: UserSession,
        episode: XtreamEpisode,
    ) = com.valtenix.shared.network.resolveSeriesEpisodePlaybackUrls(session, episode)

    /**
     * Callers must hold lock, since this rewrites the key, the list and the map together.
     */
    private fun publishVodIndex(fp: String, list: List<XtreamVodStream>) {
        vodIndexKey = fp
        vodIndex = list
        vodById.clear()
        list.forEach { vodById[it.stream_id] = it }
    }

    private fun publishSeriesIndex(fp: String, list: List<XtreamSeries>) {
        seriesIndexKey = fp
        seriesIndex = list
        seriesById.clear()
        list.forEach { seriesById[it.series_id] = it }
    }
}
