/*
 * Sets the active portal id and stores the given account's session JSON in the same edit, so the
 * two keys change together.
 */
package com.valtenix.common.data

import androidx.datastore.preferences.core.MutablePreferences
import com.valtenix.shared.model.PortalAccount
import com.valtenix.shared.toJsonString

internal fun MutablePreferences.setActivePortalId(portalId: String, account: PortalAccount) {
    this[KEY_ACTIVE_PORTAL_ID] = portalId
    this[KEY_SESSION] = account.session.toJsonString()
}
