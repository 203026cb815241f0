/*
 * Maps each preferences snapshot to the boot delay, passing the stored value (or 0 when absent)
 * through normalizeTvAutostartBootDelayMs before emitting it downstream.
 */
package com.valtenix.common.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class TvAutostartBootDelayMsCollector(
    private val downstream: FlowCollector<Long>,
) : FlowCollector<Preferences> {
    override suspend fun emit(prefs: Preferences) {
        downstream
            .emit(
                normalizeTvAutostartBootDelayMs(
                    prefs[KEY_TV_AUTOSTART_BOOT_DELAY_MS] ?: 0L,
                ),
            )
    }
}
