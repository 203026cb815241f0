/*
 * Turns a Preferences flow into a flow of portal account lists, and the repository given here is
 * shared by every PortalAccountsCollector created, one per collect call.
 */
package com.valtenix.common.data

import androidx.datastore.preferences.core.Preferences

import com.valtenix.shared.model.PortalAccount

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class PortalAccountsFlow(
    private val upstream: Flow<Preferences>,
    private val repository: UserPreferencesRepository,
) : Flow<List<PortalAccount>> {
    override suspend fun collect(collector: FlowCollector<List<PortalAccount>>) {
        upstream.collect(PortalAccountsCollector(collector, repository))
    }
}
