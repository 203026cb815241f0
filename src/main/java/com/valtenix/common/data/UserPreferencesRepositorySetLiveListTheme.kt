/*
 * Only "light" is stored for the live list theme; any other value removes the key.
 */
package com.valtenix.common.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setLiveListTheme(t: String) {
    if (t == "light") this[KEY_LIVE_LIST_THEME] = "light" else remove(KEY_LIVE_LIST_THEME)
}
