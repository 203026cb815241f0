/*
 * Maps each Preferences snapshot to the stored HDMI stereo output flag and emits true when the key
 * is absent.
 */
package com.valtenix.common.data

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.FlowCollector

class HdmiStereoAudioOutputCollector(private val collector: FlowCollector<Boolean>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[KEY_HDMI_STEREO_AUDIO_OUTPUT] ?: true)
    }
}
