/*
 * Saves the trimmed series resume storage key, and removes the key when the input is null or
 * blank.
 */
package com.valtenix.common.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setLastSeriesResumeStorageKey(storageKey: String?) {
    val k = storageKey?.trim()?.takeIf { it.isNotEmpty() }
    if (k != null) this[KEY_LAST_SERIES_RESUME_STORAGE_KEY] = k
    else remove(KEY_LAST_SERIES_RESUME_STORAGE_KEY)
}
