/*
 * Deletes every stored EPG reminder whose channel id and start time both match, then writes back
 * the rest.
 */
package com.valtenix.common.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.removeEpgReminder(channelId: Int, startUnix: Long) {
    val cur =
        parseEpgReminders(this[KEY_EPG_PROGRAMME_REMINDERS]).filterNot {
            it.channelId == channelId && it.startUnix == startUnix
        }
    // An empty result removes the key instead of storing an empty encoding.
    if (cur.isEmpty()) this.remove(KEY_EPG_PROGRAMME_REMINDERS)
    else this[KEY_EPG_PROGRAMME_REMINDERS] = encodeEpgReminders(cur)
}
