package com.valtenix.tv.ui

import com.valtenix.shared.model.UserSession
import com.valtenix.shared.model.XtreamSeriesInfo
import com.valtenix.tv.catalog.TvCatalogService
import kotlin.coroutines.cancellation.CancellationException

internal suspend fun loadSeriesInfo(
    service: TvCatalogService,
    session: UserSession,
    item: ExtrasHubItem
): XtreamSeriesInfo? =
    runCatching {
        // A non-Show item or a failed request both yield null instead of throwing; cancellation
        // still propagates.
        service.getSeriesInfo(session, (item as ExtrasHubItem.Show).series.series_id.toString())
    }.onFailure { if (it is CancellationException) throw it }.getOrNull()
