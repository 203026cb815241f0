/*
 * Partitions live streams into TV and radio lists and derives, for each, the categories that
 * actually hold streams. Category ids are trimmed on both sides so they compare equal. The two
 * wrapper functions each run the whole split and return one half as a pair.
 */
package com.valtenix.common.ui

import com.valtenix.shared.isRadioStream
import com.valtenix.shared.isTvChannel
import com.valtenix.shared.model.XtreamCategory
import com.valtenix.shared.model.XtreamLiveStream

/**
 * Splits Live provider output into **TV** vs **Radio** using stream rows with trimmed category ids.
 * Each bucket keeps only the categories that contain ≥1 stream in that bucket.
 */
fun splitLiveCatalog(
    categories: List<XtreamCategory>,
    allStreams: List<XtreamLiveStream>,
): LiveCatalogSplit {
    val catsTrimmed = categories.map { it.copy(category_id = it.category_id.trim()) }
    val tv = allStreams
        .filter { isTvChannel(it) }
        .map { it.copy(category_id = it.category_id.trim()) }
    val radio = allStreams
        .filter { isRadioStream(it) }
        .map { it.copy(category_id = it.category_id.trim()) }
    // Streams with a blank id are counted under "uncategorized", so a category whose trimmed id is
    // blank never matches and is dropped.
    val tvCounts = tv.groupingBy { it.category_id.ifBlank { "uncategorized" } }.eachCount()
    val radioCounts = radio.groupingBy { it.category_id.ifBlank { "uncategorized" } }.eachCount()
    // Category order follows the input list. A category with no matching streams, e.g. one holding
    // only radio rows, is left out of the TV list.
    val tvCats = catsTrimmed.filter { (tvCounts[it.category_id] ?: 0) > 0 }
    val radioCats = catsTrimmed.filter { (radioCounts[it.category_id] ?: 0) > 0 }
    return LiveCatalogSplit(
        tvCategories = tvCats,
        tvChannels = tv,
        radioCategories = radioCats,
        radioChannels = radio,
    )
}

fun liveCategoriesWithTvChannels(
    categories: List<XtreamCategory>,
    allStreams: List<XtreamLiveStream>,
): Pair<List<XtreamCategory>, List<XtreamLiveStream>> {
    val s = splitLiveCatalog(categories, allStreams)
    return Pair(s.tvCategories, s.tvChannels)
}

fun liveCategoriesWithRadioChannels(
    categories: List<XtreamCategory>,
    allStreams: List<XtreamLiveStream>,
): Pair<List<XtreamCategory>, List<XtreamLiveStream>> {
    val s = splitLiveCatalog(categories, allStreams)
    return Pair(s.radioCategories, s.radioChannels)
}
