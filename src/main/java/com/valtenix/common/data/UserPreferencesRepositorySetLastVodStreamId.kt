/*
 * Saves the last VOD stream id; zero or negative ids remove the key.
 */
package com.valtenix.common.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setLastVodStreamId(streamId: Int) {
    if (streamId > 0) this[KEY_LAST_VOD_STREAM_ID] = streamId else remove(KEY_LAST_VOD_STREAM_ID)
}
