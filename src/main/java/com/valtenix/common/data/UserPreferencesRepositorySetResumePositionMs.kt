/*
 * Writes a playback resume position under the given key and clamps negatives to zero, so -500
 * stores 0.
 */
package com.valtenix.common.data

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences

internal fun MutablePreferences.setResumePositionMs(k: Preferences.Key<Long>, positionMs: Long) {
    this[k] = positionMs.coerceAtLeast(0L)
}
