package com.valtenix.tv.catalog

import com.valtenix.shared.model.UserSession
import com.valtenix.shared.model.XtreamLiveStream

/** Fetches short EPG for the distinct channels whose stored EPG still needs a backfill. */
internal suspend fun TvCatalogService.prefetchShortEpgWhereBackfillNeeded(
    channels: List<XtreamLiveStream>,
    session: UserSession,
    fp: String
) {
    // Duplicate stream ids are removed first, so a channel listed twice is fetched once.
    val pending = channels.distinctBy { it.stream_id }.filter { epgCache.needsBackfillStored(fp, it) }
    // With nothing to backfill, the fallback is never called with an empty list.
    if (pending.isEmpty()) return
    prefetchFullShortEpgFallback(session, pending, fp)
}
