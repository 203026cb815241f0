/*
 * Records the last tuned live channel in two forms: per portal in a JSON map string, and in global
 * stream id and category keys.
 */
package com.valtenix.common.data

import androidx.datastore.preferences.core.MutablePreferences
import org.json.JSONObject

internal fun UserPreferencesRepository.updateLastLiveTuning(
    prefs: MutablePreferences,
    trimmedPortalId: String,
    streamId: Int,
    trimmedCategory: String?,
) {
    // An empty portal id skips only the map; the global keys below still update.
    if (trimmedPortalId.isNotEmpty()) {
        val map = parseLastLiveByPortalJson(prefs[KEY_LAST_LIVE_BY_PORTAL])
        val entry = JSONObject().apply {
            put("streamId", streamId)
            if (trimmedCategory != null) put("category", trimmedCategory)
        }
        map.put(trimmedPortalId, entry)
        prefs[KEY_LAST_LIVE_BY_PORTAL] = map.toString()
    }
    // Ids of zero or below clear the global key, though the map entry still stores them.
    if (streamId > 0) prefs[KEY_LAST_LIVE_STREAM_ID] = streamId else prefs.remove(KEY_LAST_LIVE_STREAM_ID)
    if (trimmedCategory != null) prefs[KEY_LAST_LIVE_CATEGORY] = trimmedCategory else prefs.remove(KEY_LAST_LIVE_CATEGORY)
}
