package com.valtenix.tv.ui

import com.valtenix.shared.model.XtreamLiveStream
import com.valtenix.tv.catalog.StartupLoadState
import com.valtenix.tv.catalog.TvCatalogService
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

/** Hydrates the EPG from cache once a bulk EPG load has completed. */
internal class EpgHydrateCollector(
    private val prevBulkInProgress: Ref.BooleanRef,
    private val filtered: List<XtreamLiveStream>,
    private val controller: TvLiveScreenController,
    private val catalogService: TvCatalogService,
    private val sessionCatalogKey: String,
) : FlowCollector<StartupLoadState> {
    override suspend fun emit(value: StartupLoadState) {
        // A zero total never counts as finished, so 0/0 stays false; 12/12 counts only once no
        // bulk load is running.
        val bulkFinished = value.epgTotalUnits > 0 &&
            value.epgCompletedUnits >= value.epgTotalUnits &&
            !value.epgBulkInProgress
        // Hydrate when a bulk load seen running has just ended, or whenever filtered channels
        // exist.
        if (bulkFinished && (prevBulkInProgress.element || filtered.isNotEmpty())) {
            epgUiLog("bulk complete UI hydrate ${value.epgCompletedUnits}/${value.epgTotalUnits}")
            // While the list scrolls, this emission hydrates nothing.
            if (filtered.isNotEmpty() && !controller.isChListScrolling) {
                hydrateEpgFromCache(
                    catalogService,
                    sessionCatalogKey,
                    controller,
                    scrollAwareHydrateChannelIds(filtered, controller, false, uiEpgWindow(catalogService)),
                )
            }
        }
        // Updated after the check, so the next emission compares against this state.
        prevBulkInProgress.element = value.epgBulkInProgress
    }
}
