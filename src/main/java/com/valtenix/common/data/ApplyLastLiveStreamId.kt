/*
 * Saves the last live stream id into mutable preferences.
 */
package com.valtenix.common.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.applyLastLiveStreamId(streamId: Int) {
    // Only positive ids are kept; 0 or a negative id clears the stored value.
    if (streamId > 0) set(KEY_LAST_LIVE_STREAM_ID, streamId) else remove(KEY_LAST_LIVE_STREAM_ID)
}
