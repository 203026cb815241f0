package com.valtenix.common.data

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Maps preferences to the TV text size, defaulting to "large". */
internal class TextSizeFlow(
    private val upstream: Flow<Preferences>,
) : Flow<String> {
    /**
     * Cold flow wrapping upstream; every collection maps each preferences snapshot independently.
     */
    override suspend fun collect(collector: FlowCollector<String>) {
        upstream.collect(TextSizeCollector(collector))
    }
}
