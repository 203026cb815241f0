/*
 * Turns each Preferences snapshot into the auto-level enabled flag and hands it to the wrapped
 * collector.
 */
package com.valtenix.common.data

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.FlowCollector

internal class AudioAutoLevelEnabledCollector(
    private val collector: FlowCollector<Boolean>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // A missing key yields false, so downstream always gets a Boolean.
        collector.emit(value[KEY_AUDIO_AUTO_LEVEL_ENABLED] ?: false)
    }
}
