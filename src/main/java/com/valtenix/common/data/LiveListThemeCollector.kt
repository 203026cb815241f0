/*
 * Normalizes the stored live list theme: a missing key counts as "classic", and after trimming and
 * lowercasing, only "light" is kept, so " LIGHT " yields "light" while "dark" yields "classic".
 */
package com.valtenix.common.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class LiveListThemeCollector(private val collector: FlowCollector<String>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val raw = (value[KEY_LIVE_LIST_THEME] ?: "classic").trim().lowercase()
        collector.emit(if (raw == "light") "light" else "classic")
    }
}
