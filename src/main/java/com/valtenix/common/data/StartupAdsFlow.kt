package com.valtenix.common.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Adapts a preferences flow into a Boolean flow. Each upstream snapshot is handed to a
 * [StartupAdsCollector] wrapping the caller's collector.
 */
internal class StartupAdsFlow(
    private val source: Flow<Preferences>,
) : Flow<Boolean> {
    /**
     * Collection runs in the caller's coroutine and ends only when the source completes or throws.
     */
    override suspend fun collect(collector: FlowCollector<Boolean>) =
        source
            .collect(
                StartupAdsCollector(collector),
            )
}
