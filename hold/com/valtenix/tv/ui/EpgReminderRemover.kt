package com.valtenix.tv.ui

import com.valtenix.common.data.StoredEpgReminder
import com.valtenix.common.data.UserPreferencesRepository
import kotlinx.coroutines.CoroutineScope

/** Removes a stored EPG reminder from the preferences. */
internal class EpgReminderRemover(
    private val prefs: UserPreferencesRepository,
    private val reminder: StoredEpgReminder,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // A reminder is matched by its channel id together with its start time, and the scope is
        // not used.
        prefs.removeEpgReminder(reminder.channelId, reminder.startUnix)
    }
}
