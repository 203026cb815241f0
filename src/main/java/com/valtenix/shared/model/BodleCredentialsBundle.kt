/*
 * Serializable portal address and login with a revision number; omitted fields take their declared
 * defaults.
 */
package com.valtenix.shared.model

import kotlinx.serialization.Serializable

@Serializable
data class BodleCredentialsBundle(
    val revision: Int = 0,
    val portalUrl: String = "",
    val username: String = "",
    val password: String = "",
)
