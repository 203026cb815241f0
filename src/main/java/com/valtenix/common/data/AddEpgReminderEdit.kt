/*
 * Adds a programme reminder to the stored reminder list by decoding the list, skipping any entry
 * with the same channel and start time, then re-encoding it.
 */
package com.valtenix.common.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun addEpgReminderEdit(prefs: MutablePreferences, next: StoredEpgReminder) {
    val cur = parseEpgReminders(prefs[KEY_EPG_PROGRAMME_REMINDERS]).toMutableList()
    if (cur.any { it.channelId == next.channelId && it.startUnix == next.startUnix }) return
    cur.add(next)
    prefs[KEY_EPG_PROGRAMME_REMINDERS] = encodeEpgReminders(cur)
}
