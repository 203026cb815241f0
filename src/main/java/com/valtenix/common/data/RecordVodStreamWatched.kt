/*
 * Moves a watched VOD stream id to the front of the stored recent list, so each id appears only
 * once.
 */
package com.valtenix.common.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.recordVodStreamWatched(streamId: Int) {
    val cur = parseOrderedIntIds(this[KEY_LAST_WATCHED_VOD_STREAM_IDS]).toMutableList()
    cur.remove(streamId)
    cur.add(0, streamId)
    // Drops ids from the tail, the oldest, until the list fits MAX_LAST_WATCHED_ITEMS.
    while (cur.size > MAX_LAST_WATCHED_ITEMS) cur.removeAt(cur.lastIndex)
    this[KEY_LAST_WATCHED_VOD_STREAM_IDS] = encodeOrderedIntIds(cur)
}
