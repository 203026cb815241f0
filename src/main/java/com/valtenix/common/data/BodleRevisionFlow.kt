/*
 * Wraps a Preferences flow so each collector receives the bodle revision through
 * BodleRevisionCollector, with 0 when it is unset.
 */
package com.valtenix.common.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class BodleRevisionFlow(
    private val upstream: Flow<Preferences>,
) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        upstream.collect(BodleRevisionCollector(collector))
    }
}
