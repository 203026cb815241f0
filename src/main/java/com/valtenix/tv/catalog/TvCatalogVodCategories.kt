/*
 * Returns VOD categories from a single-entry cache keyed by the session's catalog fingerprint, and
 * refills it from the panel on a miss.
 */
package com.valtenix.tv.catalog

import com.valtenix.shared.model.UserSession
import com.valtenix.shared.model.XtreamCategory
import com.valtenix.tv.liveCatalogFingerprint

internal suspend fun TvCatalogService.loadVodCategories(session: UserSession): List<XtreamCategory> {
    val fp = liveCatalogFingerprint(session)
    synchronized(vodCacheLock) {
        // An empty cached list counts as a miss, so an empty panel reply is fetched again on every
        // call.
        if (vodCategoriesKey == fp && vodCategories.isNotEmpty()) return vodCategories
    }
    val fetched = api.getVodCategories(session)
    // Trim category ids so they can be passed back to the panel unchanged.
    val list = fetched.map { cat -> cat.copy(category_id = cat.category_id.trim()) }
    synchronized(vodCacheLock) {
        vodCategoriesKey = fp
        vodCategories = list
    }
    return list
}
