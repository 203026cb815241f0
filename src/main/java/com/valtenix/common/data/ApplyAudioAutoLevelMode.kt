/*
 * Stores the given audio auto-level mode string unchanged under its preferences key.
 */
package com.valtenix.common.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.applyAudioAutoLevelMode(normalized: String) {
    set(KEY_AUDIO_AUTO_LEVEL_MODE, normalized)
}
