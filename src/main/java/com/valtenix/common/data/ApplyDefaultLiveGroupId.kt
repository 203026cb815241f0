/*
 * Saves the default live group id into mutable preferences.
 */
package com.valtenix.common.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.applyDefaultLiveGroupId(id: String?) {
    // A null or blank id, such as "  ", removes the key instead of storing it.
    if (id.isNullOrBlank()) remove(KEY_DEFAULT_GROUP) else set(KEY_DEFAULT_GROUP, id)
}
