/*
 * Serializable record pairing an account id and display title with its UserSession.
 */
package com.valtenix.shared.model

import kotlinx.serialization.Serializable

@Serializable
data class PortalAccount(
    val id: String,
    val title: String,
    val session: UserSession
)
