package com.valtenix.common.data

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class AudioAutoLevelEnabledSourceFlow(
    private val upstream: Flow<Preferences>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Each Preferences snapshot from upstream goes to AudioAutoLevelEnabledCollector,
        // which decides the Boolean sent downstream.
        upstream.collect(AudioAutoLevelEnabledCollector(collector))
    }
}
