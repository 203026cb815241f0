package com.valtenix.common.data

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Emits the normalized adult lock PIN for every preferences snapshot; the value is never blank.
 */
class UserPreferencesRepositoryFlow16(private val flow: Flow<Preferences>) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        flow.collect(UserPreferencesRepositoryFlow16Collector(collector))
    }
}
