/*
 * Loads the browse-hub rows for one section and publishes them into Compose state. Each branch
 * builds its rows through the catalog service off the UI thread. It then switches to
 * Dispatchers.Main, replaces the rows, resets the row and column selection to zero and clears the
 * loading flag. The Vod and Series branches first pause live background work, and Vod also warms
 * the full VOD index once its rows are shown. If building throws, only the loading flag is
 * cleared, so the earlier rows remain on screen.
 */
package com.valtenix.tv.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.valtenix.shared.model.UserSession
import com.valtenix.tv.catalog.TvCatalogService
import com.valtenix.tv.i18n.TvStrings
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The last-watched id lists are read once when Home is built, so later changes to those states do
 * not reach rows already being built.
 */
internal suspend fun loadHubRows(
    section: BrowseHubSection,
    session: UserSession,
    service: TvCatalogService,
    strings: TvStrings,
    lastWatchedVodIds: State<List<Int>>,
    lastWatchedSeriesIds: State<List<Int>>,
    rows: MutableState<List<ExtrasHubRow>>,
    rowIdx: MutableIntState,
    colIdx: MutableIntState,
    loading: MutableState<Boolean>
) {
    try {
        when (section) {
            BrowseHubSection.Home -> {
                val built = buildHomeHubRows(
                    session,
                    service,
                    lastWatchedVodIds.value,
                    lastWatchedSeriesIds.value,
                    strings
                )
                // State writes run on the main dispatcher, so the new rows and the selection reset
                // are applied in one UI-thread block.
                withContext(Dispatchers.Main) { applyHubRows(built, rows, rowIdx, colIdx, loading) }
            }
            BrowseHubSection.Vod -> {
                // The library is loading; pause live background work. The home section keeps it running.
                service.pauseLiveBackgroundWorkForExtras(session)
                val built = buildVodHubRows(session, service)
                withContext(Dispatchers.Main) { applyHubRows(built, rows, rowIdx, colIdx, loading) }
                // Warm the full VOD index after the rows are shown; failures are ignored.
                if (!service.hasWarmVodIndex(session)) {
                    runCatching { service.ensureFullVodIndex(session) }
                }
            }
            BrowseHubSection.Series -> {
                service.pauseLiveBackgroundWorkForExtras(session)
                val built = buildSeriesHubRows(session, service)
                withContext(Dispatchers.Main) { applyHubRows(built, rows, rowIdx, colIdx, loading) }
            }
        }
    } catch (_: Exception) {
        // Only the loading flag is cleared here; rows and selection keep their previous values.
        withContext(Dispatchers.Main) { finishLoading(loading) }
    }
}

/** Shows the built rows with the selection on their first item, then ends the loading state. */
private fun applyHubRows(
    built: List<ExtrasHubRow>,
    rows: MutableState<List<ExtrasHubRow>>,
    rowIdx: MutableIntState,
    colIdx: MutableIntState,
    loading: MutableState<Boolean>,
) {
    rows.value = built
    // Selection moves to row 0 and column 0 so an index from the old rows is not carried over to
    // the new list.
    rowIdx.intValue = 0
    colIdx.intValue = 0
    finishLoading(loading)
}

private fun finishLoading(loading: MutableState<Boolean>) {
    loading.value = false
}
