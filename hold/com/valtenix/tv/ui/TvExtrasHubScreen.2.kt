package com.valtenix.tv.ui

import com.valtenix.common.ui.fetchLastWatchedSeriesRows
import com.valtenix.common.ui.fetchLastWatchedVodStreams
import com.valtenix.shared.model.UserSession
import com.valtenix.tv.catalog.TvCatalogService
import com.valtenix.tv.i18n.TvStrings
import kotlinx.coroutines.delay

private suspend fun buildVodHubRows(
    session: UserSession,
    catalogService: TvCatalogService,
): List<ExtrasHubRow> {
    val vodCats = catalogService.getVodCategories(session)
    val warmVod = catalogService.vodIndexSnapshot(session)
    // A warm index snapshot groups movies in memory and skips the per-category network fetches
    // below; an empty snapshot falls through to fetching each category.
    if (warmVod.isNotEmpty()) {
        // Duplicate stream_id entries are dropped before grouping, so each movie lands in one row.
        // Category ids are trimmed on both sides so they match.
        val byCat = warmVod
            .distinctBy { it.stream_id }
            .groupBy { it.category_id.trim() }
        val rows = vodCats.mapNotNull { cat ->
            val cid = cat.category_id.trim()
            val streams = (byCat[cid] ?: emptyList()).sortedByDescending { vodAddedSortKey(it) }
            if (streams.isEmpty()) null
            else ExtrasHubRow("vod-$cid", cat.category_name, streams.map { ExtrasHubItem.Movie(it) })
        }
        // If no snapshot movie matches any known category, a single flat row still shows the whole
        // snapshot, newest first.
        if (rows.isNotEmpty()) return rows
        val flat = warmVod.sortedByDescending { vodAddedSortKey(it) }
        return listOf(
            ExtrasHubRow("vod-all", "Movies", flat.map { ExtrasHubItem.Movie(it) }),
        )
    }
    val out = ArrayList<ExtrasHubRow>()
    var catIdx = 0
    for (cat in vodCats) {
        val cid = cat.category_id.trim()
        val streams = catalogService.getVodStreams(session, cid).sortedByDescending { vodAddedSortKey(it) }
        if (streams.isEmpty()) continue
        out.add(ExtrasHubRow("vod-$cid", cat.category_name, streams.map { ExtrasHubItem.Movie(it) }))
        // Only categories that produced a row advance the counter, so the pause happens after
        // every second non-empty row, not every second category.
        catIdx++
        // Yield between catalog fetches on low-tier devices.
        if (catalogService.isLowTierDevice() && catIdx % 2 == 0) delay(80)
    }
    return out
}

private suspend fun buildHomeHubRows(
    session: UserSession,
    catalogService: TvCatalogService,
    lastWatchedVodIds: List<Int>,
    lastWatchedSeriesIds: List<Int>,
    str: TvStrings,
): List<ExtrasHubRow> {
    // Live background work is paused before the hub's catalog fetches begin.
    catalogService.pauseLiveBackgroundWorkForExtras(session)
    val out = ArrayList<ExtrasHubRow>()
    val seriesLbl = str.t("series")
    val cwVod = fetchLastWatchedVodStreams(session, lastWatchedVodIds)
    val cwSer = fetchLastWatchedSeriesRows(session, lastWatchedSeriesIds)
    // Continue-watching lists movies first, then shows, each in the order the fetch returns.
    val cwItems = ArrayList<ExtrasHubItem>(cwVod.size + cwSer.size)
    cwVod.forEach { cwItems.add(ExtrasHubItem.Movie(it)) }
    cwSer.forEach { cwItems.add(ExtrasHubItem.Show(it)) }
    if (cwItems.isNotEmpty()) {
        out.add(ExtrasHubRow("continue", str.t("continueWatching"), cwItems))
    }

    val vodCats = catalogService.getVodCategories(session)
    val serCats = catalogService.getSeriesCategories(session)
    val vodSample = sampleVodStreams(session, catalogService, vodCats)
    if (vodSample.isNotEmpty()) {
        out.add(
            ExtrasHubRow("recent-vod", str.t("recentlyAdded"), vodSample.map { ExtrasHubItem.Movie(it) }),
        )
        // Trending re-sorts the same sample by rating and keeps at most 60, so it is only added
        // when the recent row exists.
        val trending = vodSample.sortedByDescending { vodRatingSortKey(it) }.take(60)
        if (trending.isNotEmpty()) {
            out.add(ExtrasHubRow("trending", str.t("trending"), trending.map { ExtrasHubItem.Movie(it) }))
        }
    }
    val serSample = sampleSeries(session, catalogService, serCats)
    if (serSample.isNotEmpty()) {
        out.add(
            ExtrasHubRow("recent-series", "${str.t("recentlyAdded")} · $seriesLbl", serSample.map { ExtrasHubItem.Show(it) }),
        )
    }
    return out
}
