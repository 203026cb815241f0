package com.valtenix.common.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Storage key for series resume; an empty value is null. */
internal class SeriesResumeKeyFlow(
    private val upstream: Flow<Preferences>,
) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        // Every upstream Preferences snapshot emits once downstream, even when this key did not
        // change.
        upstream.collect(SeriesResumeKeyCollector(collector))
    }
}
