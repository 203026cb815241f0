/*
 * Serializable portal address and login pair; every field defaults to an empty string.
 */
package com.valtenix.shared.model

import kotlinx.serialization.Serializable

@Serializable
data class BodlePortalCredentials(
    val portalUrl: String = "",
    val username: String = "",
    val password: String = "",
)
