/*
 * Stores the given PIN string as is, without further checks or changes.
 */
package com.valtenix.common.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setTvAdultLockPin(normalized: String) {
    this[KEY_TV_ADULT_LOCK_PIN] = normalized
}
