/*
 * Loads VOD detail through a cache keyed by fingerprint and VOD id. A failed request returns null
 * without caching anything, so the next call retries.
 */
package com.valtenix.tv.catalog

import com.valtenix.shared.model.UserSession
import com.valtenix.shared.model.XtreamVodInfoDetail
import com.valtenix.tv.liveCatalogFingerprint

/**
 * VOD detail from get_vod_info, cached per session fingerprint; null when the request fails.
 */
internal suspend fun TvCatalogService.loadVodInfo(session: UserSession, vodId: String): XtreamVodInfoDetail? {
    val key = "${liveCatalogFingerprint(session)}\u0001$vodId"
    if (detailCache.hasVod(key)) return detailCache.getVod(key)

    val response = try {
        api.getVodInfo(session, vodId)
    } catch (e: Exception) {
        return null
    }
    // Its result is discarded, so it runs only for its side effects.
    extrasRepository.vodPlaybackMeta(session, vodId)
    val detail = response.info

    detailCache.putVod(key, detail)
    return detail
}
