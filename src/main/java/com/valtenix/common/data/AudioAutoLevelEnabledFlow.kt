/*
 * Exposes a Preferences flow as a Boolean flow, and each collect call subscribes to upstream
 * through a new AudioAutoLevelEnabledCollector.
 */
package com.valtenix.common.data

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class AudioAutoLevelEnabledFlow(
    private val upstream: Flow<Preferences>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(AudioAutoLevelEnabledCollector(collector))
    }
}
