/*
 * Removes the single resume-position key given by the caller from a preferences edit.
 */
package com.valtenix.common.data

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences

internal fun clearResumePositionEdit(prefs: MutablePreferences, k: Preferences.Key<Long>) {
    prefs.remove(k)
}
