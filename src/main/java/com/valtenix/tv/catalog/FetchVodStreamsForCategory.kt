/*
 * Per-category VOD fetch that hands the session and category id straight to getVodStreams.
 */
package com.valtenix.tv.catalog

import com.valtenix.shared.model.UserSession
import com.valtenix.shared.model.XtreamVodStream

internal suspend fun TvCatalogService.fetchVodStreamsForCategory(session: UserSession, catId: String): List<XtreamVodStream> = getVodStreams(session, catId)
