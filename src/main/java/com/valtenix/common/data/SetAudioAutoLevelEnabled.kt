/*
 * Stores the audio auto-level flag as given, keeping an explicit false instead of removing the
 * key.
 */
package com.valtenix.common.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setAudioAutoLevelEnabled(enabled: Boolean) {
    this[KEY_AUDIO_AUTO_LEVEL_ENABLED] = enabled
}
