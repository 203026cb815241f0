/*
 * Emits the stored bodle revision for every Preferences snapshot it receives.
 */
package com.valtenix.common.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class BodleRevisionCollector(
    private val downstream: FlowCollector<Int>,
) : FlowCollector<Preferences> {
    override suspend fun emit(prefs: Preferences) {
        // A missing key emits 0, so downstream never sees null.
        val value = prefs[KEY_BODLE_REVISION] ?: 0
        downstream.emit(value)
    }
}
