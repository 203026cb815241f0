/*
 * Records a watched series by rewriting the stored ordered id list with this id moved to the
 * front.
 */
package com.valtenix.common.data

import androidx.datastore.preferences.core.MutablePreferences

internal class SetSeriesWatched(private val seriesId: Int) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(prefs: MutablePreferences) {
        val current = parseOrderedIntIds(prefs[KEY_LAST_WATCHED_SERIES_IDS]).toMutableList()
        // Removing first keeps each id once, so watching 7 again turns [3, 7, 5] into [7, 3, 5]
        // rather than adding a duplicate.
        current.remove(seriesId)
        current.add(0, seriesId)
        // Most recent first, keep at most 15 entries
        while (current.size > MAX_LAST_WATCHED_ITEMS) {
            current.removeAt(current.lastIndex)
        }
        prefs[KEY_LAST_WATCHED_SERIES_IDS] = encodeOrderedIntIds(current)
    }
}
