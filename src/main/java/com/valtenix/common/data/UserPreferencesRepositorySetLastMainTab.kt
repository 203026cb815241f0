/*
 * Stores the given main tab string as is, with no checks.
 */
package com.valtenix.common.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setLastMainTab(tab: String) {
    this[KEY_LAST_MAIN_TAB] = tab
}
