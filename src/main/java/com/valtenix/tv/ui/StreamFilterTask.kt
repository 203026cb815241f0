/*
 * Builds the list of streams that still need listing work from an already filtered list.
 */
package com.valtenix.tv.ui

import com.valtenix.shared.model.XtreamLiveStream
import com.valtenix.tv.catalog.TvCatalogService

internal class StreamFilterTask(
    private val filtered: List<XtreamLiveStream>,
    private val prio: Int?,
    private val catalogService: TvCatalogService?,
    private val sessionCatalogKey: String,
    private val controller: TvLiveScreenController,
) {
    /**
     * distinctBy keeps the first stream for each id, and the stable sort keeps the input order
     * apart from prio. For example, ids [5,3,5,7] with prio 7 become [7,5,3] before filtering.
     */
    suspend fun run(): List<XtreamLiveStream> {
        return filtered
            .distinctBy { it.stream_id }
            .sortedWith(StreamPriorityComparator(prio))
            .filter { ch ->
                channelNeedsFullEpgWork(catalogService, sessionCatalogKey, controller, ch)
            }
    }
}
