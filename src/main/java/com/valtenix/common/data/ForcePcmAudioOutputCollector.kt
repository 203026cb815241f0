/*
 * Maps each Preferences snapshot to the stored force-PCM audio flag and emits true when the key is
 * absent.
 */
package com.valtenix.common.data

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.FlowCollector

class ForcePcmAudioOutputCollector(private val collector: FlowCollector<Boolean>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[KEY_FORCE_PCM_AUDIO_OUTPUT] ?: true)
    }
}
