/*
 * Saves the last live category code, trimmed, into mutable preferences.
 */
package com.valtenix.common.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.applyLastLiveCategory(code: String?) {
    // A code of " news " is stored as "news"; a null or blank code removes the key.
    code?.trim()?.takeIf { it.isNotEmpty() }?.let { set(KEY_LAST_LIVE_CATEGORY, it) }
        ?: remove(KEY_LAST_LIVE_CATEGORY)
}
