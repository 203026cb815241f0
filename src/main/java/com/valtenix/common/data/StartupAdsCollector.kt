/*
 * Forwards the startup-ads flag from every Preferences snapshot to the downstream Boolean
 * collector.
 */
package com.valtenix.common.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

/** Ads at startup: false by default. */
internal class StartupAdsCollector(
    private val downstream: FlowCollector<Boolean>,
) : FlowCollector<Preferences> {
    override suspend fun emit(prefs: Preferences) {
        // Every snapshot emits, even when the flag is unchanged, because this collector does no
        // deduplication.
        downstream.emit(prefs[KEY_SHOW_STARTUP_ADS] ?: false)
    }
}
