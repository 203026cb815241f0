package com.valtenix.tv.catalog

import com.valtenix.shared.model.UserSession
import com.valtenix.shared.model.XtreamSeriesInfo
import com.valtenix.tv.liveCatalogFingerprint
import kotlin.coroutines.cancellation.CancellationException

/** Fetches series detail, caching by session fingerprint and series ID; failures return null uncached. */
internal suspend fun TvCatalogService.getSeriesInfoCached(session: UserSession, seriesId: String): XtreamSeriesInfo? {
    val cacheKey = liveCatalogFingerprint(session) + "\u0001" + seriesId
    // A hit is decided by hasSeries on the key, not by a non-null value from getSeries.
    if (detailCache.hasSeries(cacheKey)) return detailCache.getSeries(cacheKey)
    val result = try {
        api.getSeriesInfo(session, seriesId)
    } catch (expected: CancellationException) {
        throw expected
    } catch (e: Exception) {
        return null
    }
    detailCache.putSeries(cacheKey, result)
    return result
}
