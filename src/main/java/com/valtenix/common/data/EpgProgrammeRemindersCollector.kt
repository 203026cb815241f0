/*
 * Forwards, for each Preferences snapshot, the reminder list that parseEpgReminders builds from
 * the stored value, which is null when the key is missing.
 */
package com.valtenix.common.data

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.FlowCollector

internal class EpgProgrammeRemindersCollector(
    private val collector: FlowCollector<List<StoredEpgReminder>>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(parseEpgReminders(value[KEY_EPG_PROGRAMME_REMINDERS]))
    }
}
