/*
 * Turns a preferences flow into an AppSettings flow by wrapping each downstream collector in
 * UserPreferencesRepositoryMap7Collector, so every snapshot yields one AppSettings value.
 */
package com.valtenix.common.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class UserPreferencesRepositoryMap7(
    private val source: Flow<Preferences>,
) : Flow<AppSettings> {
    override suspend fun collect(collector: FlowCollector<AppSettings>) =
        source
            .collect(
                UserPreferencesRepositoryMap7Collector(collector),
            )
}
