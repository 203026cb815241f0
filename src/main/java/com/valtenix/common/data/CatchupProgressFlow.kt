package com.valtenix.common.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Storage key for catch-up resume; an empty value is null. */
internal class CatchupProgressFlow(
    private val upstream: Flow<Preferences>,
) : Flow<String?> {
    /**
     * Emits on every Preferences change, so repeated equal values can reach the collector.
     */
    override suspend fun collect(collector: FlowCollector<String?>) {
        upstream.collect(CatchupProgressCollector(collector))
    }
}
