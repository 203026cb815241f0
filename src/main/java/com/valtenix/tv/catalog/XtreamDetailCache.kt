/*
 * Holds Xtream VOD detail and series info responses in two separate access-ordered LinkedHashMaps,
 * each capped at maxEntries. Callers test with hasVod or hasSeries, read with the getters and
 * store with the putters; clear empties both maps.
 */
package com.valtenix.tv.catalog

import com.valtenix.shared.model.XtreamSeriesInfo
import com.valtenix.shared.model.XtreamVodInfoDetail

/**
 * In-memory LRU cache for Xtream VOD/series detail responses.
 */
class XtreamDetailCache(private val maxEntries: Int = 24) {
    /**
     * Values may be null, so a stored null reads back like a miss and only hasVod tells them
     * apart. With maxEntries 24, adding a 25th distinct key evicts the least recently read or
     * written one.
     */
    private val vod = object : LinkedHashMap<String, XtreamVodInfoDetail?>(maxEntries, 0.75f, true) {
        override fun removeEldestEntry(eldest: Map.Entry<String, XtreamVodInfoDetail?>): Boolean =
            size > maxEntries
    }
    private val series = object : LinkedHashMap<String, XtreamSeriesInfo>(maxEntries, 0.75f, true) {
        override fun removeEldestEntry(eldest: Map.Entry<String, XtreamSeriesInfo>): Boolean =
            size > maxEntries
    }

    fun hasVod(key: String): Boolean = vod.containsKey(key)
    fun getVod(key: String): XtreamVodInfoDetail? = vod[key]
    fun putVod(key: String, detail: XtreamVodInfoDetail?) {
        vod[key] = detail
    }

    fun hasSeries(key: String): Boolean = series.containsKey(key)
    fun getSeries(key: String): XtreamSeriesInfo? = series[key]
    fun putSeries(key: String, info: XtreamSeriesInfo) {
        series[key] = info
    }

    fun clear() {
        vod.clear()
        series.clear()
    }
}
