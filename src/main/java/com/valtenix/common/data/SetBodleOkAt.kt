/*
 * Preference edit transform that stores the timestamp captured at construction, replacing any
 * earlier value under that key.
 */
package com.valtenix.common.data

import androidx.datastore.preferences.core.MutablePreferences

internal class SetBodleOkAt(private val timestampMs: Long) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(prefs: MutablePreferences) {
        prefs[KEY_LAST_BODLE_OK_AT] = timestampMs
    }
}
