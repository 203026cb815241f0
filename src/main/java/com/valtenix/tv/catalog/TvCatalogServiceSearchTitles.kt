/*
 * Matches VOD, then series, titles by case-insensitive substring, building a full index when the
 * cached one is empty, and returns de-duplicated hits capped at limit.
 */
package com.valtenix.tv.catalog

import com.valtenix.shared.model.UserSession

suspend fun TvCatalogService.titleSearchHits(
    query: String,
    session: UserSession,
    limit: Int,
): List<TvCatalogService.TitleSearchHit> {
    val q = query.trim().lowercase()
    // After trimming, one-character or blank queries return early without touching either index.
    if (q.length < 2) return emptyList()
    val hits = mutableListOf<TvCatalogService.TitleSearchHit>()

    var vod = extrasRepository.vodIndexOrEmpty(session)
    if (vod.isEmpty()) vod = ensureFullVodIndex(session)
    for (v in vod.asSequence().filter { it.name.lowercase().contains(q) }) {
        hits.add(
            TvCatalogService.TitleSearchHit(
                label = v.name,
                imageUrl = v.stream_icon,
                vod = v,
                series = null,
            )
        )
    }

    var series = extrasRepository.seriesIndexOrEmpty(session)
    if (series.isEmpty()) series = ensureFullSeriesIndex(session)
    for (s in series.asSequence().filter { it.name.lowercase().contains(q) }) {
        hits.add(
            TvCatalogService.TitleSearchHit(
                label = s.name,
                imageUrl = s.cover,
                vod = null,
                series = s,
            )
        )
    }

    val seen = HashSet<Any>()
    // HashSet.add returns false for a key already present, so only the first hit per id survives;
    // the m-/s- prefixes keep a movie and a series with equal ids apart.
    val distinct = hits.filter { hit ->
        val key = when {
            hit.vod != null -> "m-${hit.vod.stream_id}"
            hit.series != null -> "s-${hit.series.series_id}"
            else -> hit.label
        }
        seen.add(key)
    }
    // Truncating after de-duplication keeps duplicates from using up the limit.
    return distinct.take(limit)
}
