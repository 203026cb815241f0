/*
 * Loads VOD streams per category through a map cache keyed by fingerprint plus the raw category
 * id.
 */
package com.valtenix.tv.catalog

import com.valtenix.shared.model.UserSession
import com.valtenix.shared.model.XtreamVodStream
import com.valtenix.tv.liveCatalogFingerprint

internal suspend fun TvCatalogService.loadVodStreams(
    session: UserSession,
    categoryId: String,
): List<XtreamVodStream> {
    val fp = liveCatalogFingerprint(session)
    val cacheKey = "$fp\u0001$categoryId"
    synchronized(vodCacheLock) {
        vodStreams[cacheKey]?.let { return it }
    }
    // A blank id, such as " ", is sent as null but is still cached under its raw key.
    val cid = categoryId.takeIf { it.isNotBlank() }
    val list = api.getVodStreams(session, cid)
    synchronized(vodCacheLock) { vodStreams[cacheKey] = list }
    return list
}
