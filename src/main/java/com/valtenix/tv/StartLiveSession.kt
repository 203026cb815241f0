/*
 * Unpacks saved startup preferences and passes them, with the session and default live group id,
 * to the catalog service to prepare the live session.
 */
package com.valtenix.tv

import com.valtenix.shared.model.UserSession
import com.valtenix.tv.catalog.TvCatalogService

internal suspend fun startLiveSession(
    service: TvCatalogService,
    session: UserSession,
    startupPrefs: Triple<Int?, String?, Set<Int>>,
    defaultLiveGroupId: String
) {
    // Unpacks the Triple in order into lastCh, lastCat and favIds; the first two may be null and
    // are passed on as they are.
    val (lastCh, lastCat, favIds) = startupPrefs
    service.prepareLiveSession(
        session,
        lastCh,
        lastCat,
        favIds,
        defaultLiveGroupId
    )
}
