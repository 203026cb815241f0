package com.valtenix.tv

import com.valtenix.shared.model.UserSession
import com.valtenix.tv.catalog.TvCatalogService

private suspend fun prefetchAfterSettle(
        service: TvCatalogService,
        session: UserSession
    ) {
        // Waits until live playback settles so extra prefetching does not compete with first
        // tune-in.
        service.awaitLivePlaybackSettleComplete()
        service.prefetchExtrasInBackground(session)
    }
