/*
 * Presents the preferences flow as a flow of VOD id lists and hands each snapshot's conversion to
 * LastWatchedVodIdsCollector.
 */
package com.valtenix.common.data

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class LastWatchedVodIdsFlow(private val flow: Flow<Preferences>) : Flow<List<Int>> {
    override suspend fun collect(collector: FlowCollector<List<Int>>) {
        flow.collect(LastWatchedVodIdsCollector(collector))
    }
}
