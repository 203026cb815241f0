/*
 * Passes the value under KEY_LAST_WATCHED_SERIES_IDS, null when absent, through parseOrderedIntIds
 * and emits the resulting list for each snapshot.
 */
package com.valtenix.common.data

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.FlowCollector

class LastWatchedSeriesIdsCollector(private val collector: FlowCollector<List<Int>>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(parseOrderedIntIds(value[KEY_LAST_WATCHED_SERIES_IDS]))
    }
}
