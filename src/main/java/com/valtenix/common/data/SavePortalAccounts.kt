/*
 * Writes the portal account list and the active portal id, clearing both keys when the list is
 * empty.
 */
package com.valtenix.common.data

import androidx.datastore.preferences.core.MutablePreferences
import com.valtenix.shared.model.PortalAccount
import com.valtenix.shared.toJsonString
import com.valtenix.shared.toPortalAccountsJsonString

internal fun MutablePreferences.savePortalAccounts(
    accounts: List<PortalAccount>,
    active: PortalAccount?,
    activePortalId: String
) {
    if (accounts.isEmpty()) {
        this.remove(KEY_PORTAL_ACCOUNTS)
        this.remove(KEY_ACTIVE_PORTAL_ID)
    } else {
        this[KEY_PORTAL_ACCOUNTS] = accounts.toPortalAccountsJsonString()
        // The active account's id wins; activePortalId is used only when active is null.
        this[KEY_ACTIVE_PORTAL_ID] = active?.id ?: activePortalId
    }
    // The session is written even when the list is empty, and left unchanged when active is null.
    if (active != null) {
        this[KEY_SESSION] = active.session.toJsonString()
    }
}
