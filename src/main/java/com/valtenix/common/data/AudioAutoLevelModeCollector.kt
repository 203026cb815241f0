/*
 * Reduces each Preferences snapshot to one of two mode strings for the wrapped collector.
 */
package com.valtenix.common.data

import androidx.datastore.preferences.core.Preferences

import java.util.Locale

import kotlinx.coroutines.flow.FlowCollector

internal class AudioAutoLevelModeCollector(
    private val collector: FlowCollector<String>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // Trimming and Locale.ROOT lowercasing let " Night " match, while a missing key or any
        // other text, such as "day", becomes "normal".
        val normalized = value[KEY_AUDIO_AUTO_LEVEL_MODE]
            ?.trim()
            ?.lowercase(Locale.ROOT)
            .orEmpty()
        collector.emit(if (normalized == "night") {
            "night"
        } else {
            "normal"
        })
    }
}
