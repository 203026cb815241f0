/*
 * Stores the kiosk mode on/off flag as a boolean preference.
 */
package com.valtenix.common.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.applyKioskMode(enabled: Boolean) {
    set(KEY_KIOSK_MODE, enabled)
}
