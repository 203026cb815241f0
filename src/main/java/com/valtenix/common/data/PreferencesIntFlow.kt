/*
 * Maps a Preferences flow to Ints by reading KEY_BODLE_REVISION through BodleRevisionCollector,
 * and emits 0 when the key is absent.
 */
package com.valtenix.common.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class PreferencesIntFlow(
    private val upstream: Flow<Preferences>,
) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        upstream.collect(BodleRevisionCollector(collector))
    }
}
