package com.valtenix.shared.model

import kotlinx.serialization.Serializable

/**
 * Xtream authentication response with user and server info.
 */
@Serializable
data class XtreamAuthResponse(
    val user_info: XtreamUserInfo? = null,
    val server_info: XtreamServerInfo? = null
)
