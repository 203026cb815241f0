/*
 * Serializable portal entry carrying sort order, optional expiry text and nested credentials;
 * absent fields take defaults.
 */
package com.valtenix.shared.model

import kotlinx.serialization.Serializable

@Serializable
data class BodlePortalProfile(
    val id: String = "",
    val title: String = "",
    val sortOrder: Int = 0,
    val serviceExpiresAt: String? = null,
    val credentials: BodlePortalCredentials = BodlePortalCredentials(),
)
