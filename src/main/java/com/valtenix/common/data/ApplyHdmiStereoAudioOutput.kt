/*
 * Stores the HDMI stereo audio output flag as a boolean preference.
 */
package com.valtenix.common.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.applyHdmiStereoAudioOutput(enabled: Boolean) {
    set(KEY_HDMI_STEREO_AUDIO_OUTPUT, enabled)
}
