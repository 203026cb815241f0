/*
 * Stores the startup-ads flag only when it is true; false removes the key instead of writing
 * false.
 */
package com.valtenix.common.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.saveShowStartupAds(enabled: Boolean) {
    if (enabled) this[KEY_SHOW_STARTUP_ADS] = true else this.remove(KEY_SHOW_STARTUP_ADS)
}
