/*
 * Runs a title search for the query through the catalog service using the given session.
 */
package com.valtenix.tv.ui

import com.valtenix.shared.model.UserSession
import com.valtenix.tv.catalog.TvCatalogService

internal suspend fun searchHits(
    catalogService: TvCatalogService,
    session: UserSession,
    q: String,
): List<TvCatalogService.TitleSearchHit> = catalogService.searchTitles(session, q)
