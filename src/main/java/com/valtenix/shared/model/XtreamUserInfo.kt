package com.valtenix.shared.model

import kotlinx.serialization.Serializable

/** `user_info` of the Xtream login answer; `auth` is 1 for accepted credentials. */
@Serializable
data class XtreamUserInfo(
    val username: String = "",
    val password: String = "",
    val auth: Int = 0,
    val status: String = "",
    val exp_date: String = "",
)
