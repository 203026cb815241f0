/*
 * Wraps a Preferences flow so collectors receive parsed EPG reminder lists, reading nothing until
 * collect runs, and each collection subscribes to upstream separately.
 */
package com.valtenix.common.data

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class EpgProgrammeRemindersFlow(private val upstream: Flow<Preferences>) : Flow<List<StoredEpgReminder>> {
    override suspend fun collect(collector: FlowCollector<List<StoredEpgReminder>>) {
        upstream.collect(EpgProgrammeRemindersCollector(collector))
    }
}
