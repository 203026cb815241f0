/*
 * Emits the stored TV adult lock enabled flag for each Preferences snapshot, or true when no value
 * is stored.
 */
package com.valtenix.common.data

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.FlowCollector

class TvAdultLockEnabledCollector(private val collector: FlowCollector<Boolean>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[KEY_TV_ADULT_LOCK_ENABLED] ?: true)
    }
}
