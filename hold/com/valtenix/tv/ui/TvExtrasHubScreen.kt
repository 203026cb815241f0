package com.valtenix.tv.ui

import com.valtenix.shared.model.UserSession
import com.valtenix.shared.model.XtreamCategory
import com.valtenix.shared.model.XtreamEpisode
import com.valtenix.shared.model.XtreamSeries
import com.valtenix.shared.model.XtreamVodStream
import com.valtenix.tv.catalog.TvCatalogService
import kotlinx.coroutines.delay

private const val HOME_SCAN_CAT_CAP = 4

private const val HOME_SAMPLE_PER_CAT = 48

private const val ROW_INITIAL_VISIBLE = 20

private const val ROW_LOAD_MORE_CHUNK = 16

private fun safeColIndex(
    colIdx: Int,
    itemCount: Int,
): Int {
    // With no items the index is 0 rather than coerceIn(0, -1), which would throw.
    if (itemCount <= 0) return 0
    return colIdx.coerceIn(0, itemCount - 1)
}

// Values above 1e12 are treated as milliseconds and converted to seconds.
private fun vodAddedSortKey(v: XtreamVodStream): Long {
    val a = v.added.trim()
    if (a.isEmpty()) return 0L
    val n = a.toLongOrNull() ?: return 0L
    // 1e12 seconds is far in the future, so larger values can only be milliseconds; e.g.
    // 1700000000000 becomes 1700000000.
    return if (n > 1_000_000_000_000L) n / 1000 else n
}

private fun seriesModifiedSortKey(s: XtreamSeries): Long {
    val a = s.last_modified.trim()
    if (a.isEmpty()) return 0L
    val n = a.toLongOrNull() ?: return 0L
    return if (n > 1_000_000_000_000L) n / 1000 else n
}

/**
 * Missing or non-positive ratings all sort as 0.0.
 */
private fun vodRatingSortKey(v: XtreamVodStream): Double = v.rating_5based.takeIf { it > 0.0 } ?: 0.0

private suspend fun sampleVodStreams(
    session: UserSession,
    catalogService: TvCatalogService,
    categories: List<XtreamCategory>,
    maxCategories: Int = HOME_SCAN_CAT_CAP,
): List<XtreamVodStream> {
    val out = mutableListOf<XtreamVodStream>()
    // At most HOME_SCAN_CAT_CAP categories are fetched and each contributes at most
    // HOME_SAMPLE_PER_CAT items, bounding the sample at 4 × 48 = 192 before deduplication.
    for (cat in categories.take(maxCategories)) {
        val chunk =
            catalogService.getVodStreams(session, cat.category_id)
                .sortedByDescending { vodAddedSortKey(it) }
                .take(HOME_SAMPLE_PER_CAT)
        out.addAll(chunk)
    }
    // The same stream can appear under several categories, so duplicates are dropped by id before
    // the merged list is re-sorted newest first.
    return out.distinctBy { it.stream_id }.sortedByDescending { vodAddedSortKey(it) }
}

private suspend fun sampleSeries(
    session: UserSession,
    catalogService: TvCatalogService,
    categories: List<XtreamCategory>,
    maxCategories: Int = HOME_SCAN_CAT_CAP,
): List<XtreamSeries> {
    val out = mutableListOf<XtreamSeries>()
    for (cat in categories.take(maxCategories)) {
        val chunk =
            catalogService.getSeries(session, cat.category_id)
                .sortedByDescending { seriesModifiedSortKey(it) }
                .take(HOME_SAMPLE_PER_CAT)
        out.addAll(chunk)
    }
    return out.distinctBy { it.series_id }.sortedByDescending { seriesModifiedSortKey(it) }
}

/** Storage key for the playback progress of a VOD stream. */
fun vodProgressKey(streamId: Int): String = "vod.$streamId"

private fun seriesEpStorageKey(
    seriesId: Int,
    seasonKey: String,
    ep: XtreamEpisode,
): String {
    val id = ep.id.trim()
    return if (id.isNotEmpty()) {
        "series.$seriesId.ep.$id"
    } else {
        "series.$seriesId.s${seasonKey}.e${ep.episode_num}"
    }
}

/**
 * Only the numeric series id is read; the rest of the key may be either episode form, so any key
 * starting "series.<digits>." yields an id, else null.
 */
private fun seriesIdFromResumeStorageKey(storageKey: String): Int? {
    val m = Regex("""^series\.(\d+)\.""").find(storageKey)
    return m?.groupValues?.getOrNull(1)?.toIntOrNull()
}

private fun episodeIndexForResumeKey(
    flat: List<Pair<String, XtreamEpisode>>,
    seriesId: Int,
    storageKey: String,
): Int {
    // Id-based keys are tried first; a non-empty episode id may itself contain dots, so ".+" takes
    // everything after ".ep." up to the end.
    Regex("""^series\.(\d+)\.ep\.(.+)$""").matchEntire(storageKey)?.let { m ->
        val sid = m.groupValues[1].toInt()
        if (sid != seriesId) return -1
        val id = m.groupValues[2]
        return flat.indexOfFirst { it.second.id == id }
    }
    // Fallback for episodes stored without an id: season key plus episode number, as written by
    // seriesEpStorageKey. A key for another series gives -1 rather than a false match.
    Regex("""^series\.(\d+)\.s(.+)\.e(\d+)$""").matchEntire(storageKey)?.let { m ->
        val sid = m.groupValues[1].toInt()
        if (sid != seriesId) return -1
        val sk = m.groupValues[2]
        val epNum = m.groupValues[3].toIntOrNull() ?: return -1
        return flat.indexOfFirst { it.first == sk && it.second.episode_num == epNum }
    }
    return -1
}

/**
 * Builds one row per non-empty series category, newest first; pauses briefly every
 * second loaded category on low-tier devices.
 */
suspend fun buildSeriesHubRows(
    session: UserSession,
    catalogService: TvCatalogService,
): List<ExtrasHubRow> {
    val rows = mutableListOf<ExtrasHubRow>()
    var catPulse = 0
    val ser = catalogService.getSeriesCategories(session)
    for (cat in ser) {
        val cid = cat.category_id.trim()
        val list =
            catalogService.getSeries(session, cid)
                .sortedByDescending { seriesModifiedSortKey(it) }
        if (list.isEmpty()) continue
        rows +=
            ExtrasHubRow(
                rowId = "series-$cid",
                categoryLabel = cat.category_name,
                items = list.map { ExtrasHubItem.Show(it) },
            )
        // Only categories that produced a row count toward the pause cadence.
        catPulse++
        if (catalogService.isLowTierDevice() && (catPulse % 2 == 0)) {
            delay(80L)
        }
    }
    return rows
}
