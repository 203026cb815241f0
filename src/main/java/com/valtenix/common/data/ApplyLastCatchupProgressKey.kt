/*
 * Saves the last catch-up progress key, trimmed, into mutable preferences.
 */
package com.valtenix.common.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.applyLastCatchupProgressKey(key: String?) {
    // A null or whitespace-only key falls through to remove, which clears any stale value.
    key?.trim()?.takeIf { it.isNotEmpty() }?.let { set(KEY_LAST_CATCHUP_PROGRESS_KEY, it) }
        ?: remove(KEY_LAST_CATCHUP_PROGRESS_KEY)
}
