package com.valtenix.shared.model

import kotlinx.serialization.Serializable

/** `server_info` of the Xtream login answer: where streams are served and the panel time zone. */
@Serializable
data class XtreamServerInfo(
    val url: String = "",
    val port: String = "",
    val https_port: String = "",
    val server_protocol: String = "",
    val timezone: String = "",
)
