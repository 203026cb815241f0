package com.valtenix.tv.ui

import com.valtenix.shared.model.XtreamLiveStream

import kotlin.collections.Grouping

// Groups streams by category id; blank ids fall under "uncategorized".
class CatchupCategoryGrouping(
    private val source: Iterable<XtreamLiveStream>
) : Grouping<XtreamLiveStream, String> {
    /**
     * Each call starts a fresh iteration over source, so the grouping can be evaluated more than
     * once if source allows it.
     */
    override fun sourceIterator(): Iterator<XtreamLiveStream> = source.iterator()
    /**
     * Blank includes whitespace-only ids, so they all share one group.
     */
    override fun keyOf(element: XtreamLiveStream): String =
        element.category_id.ifBlank { "uncategorized" }
}
