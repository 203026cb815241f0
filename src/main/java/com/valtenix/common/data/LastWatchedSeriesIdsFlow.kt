/*
 * Adapts the preferences flow into a flow of series id lists.
 */
package com.valtenix.common.data

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Ordered ids of the last watched series. */
class LastWatchedSeriesIdsFlow(private val flow: Flow<Preferences>) : Flow<List<Int>> {
    /**
     * Each collect call gets a fresh LastWatchedSeriesIdsCollector, so concurrent collectors stay
     * independent.
     */
    override suspend fun collect(collector: FlowCollector<List<Int>>) {
        flow.collect(LastWatchedSeriesIdsCollector(collector))
    }
}
