/*
 * Passes each Preferences snapshot to repository.resolvePortalAccounts and emits the resulting
 * PortalAccount list, so the repository decides how accounts are read.
 */
package com.valtenix.common.data

import androidx.datastore.preferences.core.Preferences

import com.valtenix.shared.model.PortalAccount

import kotlinx.coroutines.flow.FlowCollector

internal class PortalAccountsCollector(
    private val collector: FlowCollector<List<PortalAccount>>,
    private val repository: UserPreferencesRepository,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(repository.resolvePortalAccounts(value))
    }
}
