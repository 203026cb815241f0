/*
 * Exposes a Preferences flow as a flow of the active portal id by wrapping each collector in
 * ActivePortalIdCollector.
 */
package com.valtenix.common.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ActivePortalIdFlow(
    private val upstream: Flow<Preferences>,
) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        upstream.collect(ActivePortalIdCollector(collector))
    }
}
