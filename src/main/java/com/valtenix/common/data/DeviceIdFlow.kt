/*
 * Exposes the stored device id as a flow, emitting once per upstream preferences snapshot, or null
 * while no id is stored.
 */
package com.valtenix.common.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class DeviceIdFlow(private val upstream: Flow<Preferences>) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        upstream.collect { prefs -> collector.emit(prefs[KEY_DEVICE_ID]) }
    }
}
