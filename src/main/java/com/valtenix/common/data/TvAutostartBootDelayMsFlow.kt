/*
 * Exposes the stored boot delay as a Long flow by collecting the preferences source through
 * TvAutostartBootDelayMsCollector, one emission per snapshot.
 */
package com.valtenix.common.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class TvAutostartBootDelayMsFlow(
    private val source: Flow<Preferences>,
) : Flow<Long> {
    override suspend fun collect(collector: FlowCollector<Long>) =
        source
            .collect(
                TvAutostartBootDelayMsCollector(collector),
            )
}
