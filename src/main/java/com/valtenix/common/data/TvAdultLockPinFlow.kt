/*
 * Wraps the preferences flow so that each collect call reads the PIN string through a new
 * TvAdultLockPinCollector.
 */
package com.valtenix.common.data

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class TvAdultLockPinFlow(private val flow: Flow<Preferences>) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        flow.collect(TvAdultLockPinCollector(collector))
    }
}
