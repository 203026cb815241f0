/*
 * Memoizes series lists per fingerprint and category in seriesByCategory, fetching from the api on
 * a miss.
 */
package com.valtenix.tv.catalog

import com.valtenix.shared.model.UserSession
import com.valtenix.shared.model.XtreamSeries
import com.valtenix.tv.liveCatalogFingerprint

internal suspend fun TvCatalogService.getSeriesCached(session: UserSession, categoryId: String): List<XtreamSeries> {
    val fp = liveCatalogFingerprint(session)
    val cacheKey = "$fp\u0001$categoryId"
    synchronized(seriesCacheLock) {
        seriesByCategory[cacheKey]?.let { return it }
    }
    // A blank id is sent as null, but the cache key keeps the blank id.
    val catParam = categoryId.ifBlank { null }
    val result = api.getSeries(session, catParam)
    // The lock is not held during the fetch, so concurrent misses may each fetch, and the last
    // write wins.
    synchronized(seriesCacheLock) { seriesByCategory[cacheKey] = result }
    return result
}
