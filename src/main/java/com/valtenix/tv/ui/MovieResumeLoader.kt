/*
 * Fetches a movie's VOD details and its saved resume position, and returns both as a pair.
 */
package com.valtenix.tv.ui

import com.valtenix.common.data.UserPreferencesRepository
import com.valtenix.shared.model.UserSession
import com.valtenix.shared.model.XtreamVodInfoDetail
import com.valtenix.tv.catalog.TvCatalogService

internal suspend fun loadMovieResume(
    service: TvCatalogService,
    session: UserSession,
    item: ExtrasHubItem,
    prefs: UserPreferencesRepository
): Pair<XtreamVodInfoDetail?, Long?> {
    // A non-Movie item throws ClassCastException here, and service failures are not caught.
    val inf = service.getVodInfo(session, (item as ExtrasHubItem.Movie).vod.stream_id.toString())
    val pos = prefs.getResumePositionMs(vodProgressKey(item.vod.stream_id))
    return inf to pos
}
