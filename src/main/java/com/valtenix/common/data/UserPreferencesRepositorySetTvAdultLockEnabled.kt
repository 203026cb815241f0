/*
 * Writes the adult lock flag directly, overwriting any previous value.
 */
package com.valtenix.common.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setTvAdultLockEnabled(enabled: Boolean) {
    this[KEY_TV_ADULT_LOCK_ENABLED] = enabled
}
