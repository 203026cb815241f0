/*
 * Holds a single series-category list tagged with the fingerprint it was fetched for, and guards
 * both under seriesCacheLock.
 */
package com.valtenix.tv.catalog

import com.valtenix.shared.model.UserSession
import com.valtenix.shared.model.XtreamCategory
import com.valtenix.tv.liveCatalogFingerprint

/**
 * Fetches and caches series categories for a session, with category ids trimmed.
 */
internal suspend fun TvCatalogService.getSeriesCategoriesCached(session: UserSession): List<XtreamCategory> {
    val fp = liveCatalogFingerprint(session)
    synchronized(seriesCacheLock) {
        // An empty cached list counts as a miss, so an empty answer is refetched on every call.
        if (seriesCategoriesKey == fp && seriesCategories.isNotEmpty()) return seriesCategories
    }
    val categories = api.getSeriesCategories(session).map { cat ->
        cat.copy(category_id = cat.category_id.trim())
    }
    // The key and the list are written together under the lock, so readers never see a new key
    // paired with an old list.
    synchronized(seriesCacheLock) {
        seriesCategoriesKey = fp
        seriesCategories = categories
    }
    return categories
}
