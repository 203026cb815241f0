/*
 * Stores the force-PCM audio output flag as a boolean preference.
 */
package com.valtenix.common.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.applyForcePcmAudioOutput(enabled: Boolean) {
    set(KEY_FORCE_PCM_AUDIO_OUTPUT, enabled)
}
