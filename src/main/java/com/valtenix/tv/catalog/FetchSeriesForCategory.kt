/*
 * Per-category series fetch that hands the session and category id straight to getSeries.
 */
package com.valtenix.tv.catalog

import com.valtenix.shared.model.UserSession
import com.valtenix.shared.model.XtreamSeries

internal suspend fun TvCatalogService.fetchSeriesForCategory(session: UserSession, catId: String): List<XtreamSeries> = getSeries(session, catId)
