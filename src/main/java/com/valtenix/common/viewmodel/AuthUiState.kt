/*
 * Models authentication as one of three states, so an exhaustive when over it needs Loading, Guest
 * and SignedIn branches.
 */
package com.valtenix.common.viewmodel

import com.valtenix.shared.model.PortalAccount
import com.valtenix.shared.model.UserSession

sealed interface AuthUiState {
    data object Loading : AuthUiState
    data object Guest : AuthUiState
    data class SignedIn(
        val session: UserSession,
        val portals: List<PortalAccount> = emptyList(),
        val activePortalId: String = "",
    ) : AuthUiState
}
