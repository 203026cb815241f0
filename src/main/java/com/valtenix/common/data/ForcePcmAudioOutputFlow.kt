package com.valtenix.common.data

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Whether PCM audio output is forced; on when not stored. */
class ForcePcmAudioOutputFlow(private val flow: Flow<Preferences>) : Flow<Boolean> {
    /**
     * Collecting emits the PCM flag for each preferences snapshot; the wrapper adds no filtering
     * of repeats.
     */
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Each collection gets its own adapter, so concurrent collectors share no state and each
        // maps every snapshot itself.
        flow.collect(ForcePcmAudioOutputCollector(collector))
    }
}
