/*
 * Builds the locally tracked "Last Watched" rows for VOD and series browsing: one function splices
 * a synthetic category into an API category list, and two suspend functions turn an ordered list
 * of watched ids into display rows by fetching details for each id on the IO dispatcher. The
 * fetchers make one request per id in sequence and keep the input order. They drop any id whose
 * request throws or, for VOD, returns no movie data, so the result can be shorter than the input.
 */
package com.valtenix.common.ui

import com.valtenix.shared.model.UserSession
import com.valtenix.shared.model.XtreamCategory
import com.valtenix.shared.model.XtreamSeries
import com.valtenix.shared.model.XtreamSeriesInfo
import com.valtenix.shared.model.XtreamVodInfoResponse
import com.valtenix.shared.model.XtreamVodStream
import com.valtenix.shared.network.XtreamApiClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Synthetic spine category ids. */
const val LAST_WATCHED_VOD_CATEGORY_ID = "__last_watched_vod__"

const val LAST_WATCHED_SERIES_CATEGORY_ID = "__last_watched_series__"

/**
 * Inserts the local "Last Watched" synthetic row right after the first item of [filteredApiCategories],
 * when [categorySearchQuery] is empty or matches the label or one of the "last"/"watched"/"recent" keywords.
 */
fun categoriesWithLastWatchedInsert(
    filteredApiCategories: List<XtreamCategory>,
    lastWatchedLabel: String,
    categorySearchQuery: String,
    syntheticCategoryId: String,
): List<XtreamCategory> {
    // Only surrounding whitespace and case are normalized. The keyword check below needs an exact
    // match, so "rec" passes only if the label contains it.
    val rawFilter = categorySearchQuery.trim().lowercase()
    val showLastWatched =
        rawFilter.isEmpty() ||
            lastWatchedLabel.lowercase().contains(rawFilter) ||
            rawFilter in setOf("last", "watched", "recent")
    return buildList {
        // Example: [A, B, C] with an empty query gives [A, Last Watched, B, C]. An empty input
        // list yields just the synthetic row, or nothing when it is hidden.
        filteredApiCategories.firstOrNull()?.let(::add)
        if (showLastWatched) {
            add(
                XtreamCategory(
                    category_id = syntheticCategoryId,
                    category_name = lastWatchedLabel,
                ),
            )
        }
        addAll(filteredApiCategories.drop(1))
    }
}

suspend fun fetchLastWatchedVodStreams(
    session: UserSession,
    orderedStreamIds: List<Int>,
): List<XtreamVodStream> =
    withContext(Dispatchers.IO) {
        // Returns before creating a client, so an empty history makes no network call.
        if (orderedStreamIds.isEmpty()) return@withContext emptyList()
        val api = XtreamApiClient()
        orderedStreamIds.mapNotNull { id ->
            try {
                val r = api.getVodInfo(session, id.toString())
                // Without movie_data the id is skipped rather than shown as an empty row.
                val m = r.movie_data ?: return@mapNotNull null
                // Prefer the server's stream id; the fallback name uses it too.
                val streamId = m.stream_id.takeIf { it != 0 } ?: id
                XtreamVodStream(
                    stream_id = streamId,
                    name = m.name.ifBlank { r.info?.name?.trim() ?: "" }.ifBlank { "VOD $streamId" },
                    container_extension = m.container_extension,
                    stream_icon = r.info?.movie_image?.trim().orEmpty(),
                    category_id = m.category_id,
                    added = m.added,
                )
            } catch (e: Exception) {
                null
            }
        }
    }

suspend fun fetchLastWatchedSeriesRows(
    session: UserSession,
    orderedSeriesIds: List<Int>,
): List<XtreamSeries> =
    withContext(Dispatchers.IO) {
        if (orderedSeriesIds.isEmpty()) return@withContext emptyList()
        val api = XtreamApiClient()
        orderedSeriesIds.mapNotNull { id ->
            try {
                val r = api.getSeriesInfo(session, id.toString())
                // Series rows keep the requested id, and a blank name becomes "Series <id>", e.g.
                // "Series 42".
                val m = r.info
                XtreamSeries(
                    series_id = id,
                    name = m.name.ifBlank { "Series $id" },
                    cover = m.cover.trim(),
                    plot = m.plot.trim(),
                    last_modified = m.last_modified,
                    category_id = m.category_id,
                )
            } catch (e: Exception) {
                null
            }
        }
    }
