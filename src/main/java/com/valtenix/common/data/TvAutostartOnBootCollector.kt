/*
 * Emits the autostart-on-boot flag for each preferences snapshot, treating a missing key as false
 * so downstream always gets a non-null Boolean.
 */
package com.valtenix.common.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class TvAutostartOnBootCollector(
    private val downstream: FlowCollector<Boolean>,
) : FlowCollector<Preferences> {
    override suspend fun emit(prefs: Preferences) {
        downstream
            .emit(
                prefs[KEY_TV_AUTOSTART_BOOT] ?: false,
            )
    }
}
