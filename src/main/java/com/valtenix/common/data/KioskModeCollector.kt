/*
 * Turns each Preferences snapshot into the kiosk mode flag and emits false when the key is unset.
 */
package com.valtenix.common.data

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.FlowCollector

class KioskModeCollector(private val collector: FlowCollector<Boolean>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[KEY_KIOSK_MODE] ?: false)
    }
}
