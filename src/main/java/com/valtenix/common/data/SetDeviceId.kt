/*
 * Preference edit transform that overwrites any stored device id with the one given at
 * construction.
 */
package com.valtenix.common.data

import androidx.datastore.preferences.core.MutablePreferences

internal class SetDeviceId(private val id: String) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(prefs: MutablePreferences) {
        prefs[KEY_DEVICE_ID] = id
    }
}
