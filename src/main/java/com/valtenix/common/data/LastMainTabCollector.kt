/*
 * Resolves the stored main tab to a tab code after trimming and lowercasing it. "vod" and "series"
 * both map to "extras", and codes in LAST_MAIN_TAB_CODES pass through unchanged. Anything else,
 * including a missing key, falls back to "live", so " Series " becomes "extras" and "foo" becomes
 * "live".
 */
package com.valtenix.common.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class LastMainTabCollector(private val collector: FlowCollector<String>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val raw = value[KEY_LAST_MAIN_TAB]?.trim()?.lowercase()
        val resolved = when {
            raw == "vod" || raw == "series" -> "extras"
            raw != null && raw in LAST_MAIN_TAB_CODES -> raw
            else -> "live"
        }
        collector.emit(resolved)
    }
}
