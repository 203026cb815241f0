package com.valtenix.tv.ui

import com.valtenix.shared.model.XtreamLiveStream
import com.valtenix.tv.catalog.TvCatalogService

/**
 * Recent channels, in recents order, that still need current EPG work according to
 * [channelNeedsCurrentEpgWork]. Recent ids without a matching channel are skipped.
 */
internal fun channelsNeedingEpgWork(
    controller: TvLiveScreenController,
    service: TvCatalogService,
    sessionCatalogKey: String,
): List<XtreamLiveStream> {
    // Each recent id is matched with a linear search over all channels, so the cost grows with
    // both list sizes.
    return controller.recentLiveChannelIds
        .mapNotNull { id -> controller.allChannels.find { it.stream_id == id } }
        .filter { ch ->
            channelNeedsCurrentEpgWork(service, sessionCatalogKey, controller, ch)
        }
}
