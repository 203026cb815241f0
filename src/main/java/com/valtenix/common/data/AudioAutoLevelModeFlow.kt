/*
 * Adapts a Preferences flow into a String flow of auto-level modes, wrapping each downstream
 * collector in AudioAutoLevelModeCollector when collect runs.
 */
package com.valtenix.common.data

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class AudioAutoLevelModeFlow(
    private val upstream: Flow<Preferences>,
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        upstream.collect(AudioAutoLevelModeCollector(collector))
    }
}
