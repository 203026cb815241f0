/*
 * Replaces the stored user session with the JSON form of the given session, overwriting any
 * earlier value.
 */
package com.valtenix.common.data

import androidx.datastore.preferences.core.MutablePreferences
import com.valtenix.shared.model.UserSession
import com.valtenix.shared.toJsonString

internal fun MutablePreferences.saveSession(session: UserSession) {
    this[KEY_SESSION] = session.toJsonString()
}
