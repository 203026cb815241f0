/*
 * Stores the device token and its revision number together in one preferences edit.
 */
package com.valtenix.common.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.saveBodleDeviceAuth(deviceToken: String, revision: Int) {
    this[KEY_DEVICE_TOKEN] = deviceToken
    this[KEY_BODLE_REVISION] = revision
}
