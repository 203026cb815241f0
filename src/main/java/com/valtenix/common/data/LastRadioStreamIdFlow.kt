/*
 * Collects the upstream Preferences flow once per collect call and routes each snapshot through
 * LastRadioStreamIdCollector, so downstream sees only positive ids or null.
 */
package com.valtenix.common.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class LastRadioStreamIdFlow(private val upstream: Flow<Preferences>) : Flow<Int?> {
    override suspend fun collect(collector: FlowCollector<Int?>) {
        upstream.collect(LastRadioStreamIdCollector(collector))
    }
}
