/*
 * Holds a portal login: URL, credentials, Xtream user and server info, and an expiry value.
 */
package com.valtenix.shared.model

import kotlinx.serialization.Serializable

/**
 * XtreamUserInfo and XtreamServerInfo must also be serializable, or the serializer for this class
 * cannot be generated.
 */
@Serializable
data class UserSession(
    val portalUrl: String,
    val username: String,
    val password: String,
    val userInfo: XtreamUserInfo,
    val serverInfo: XtreamServerInfo,
    val expiresAt: Long
)
