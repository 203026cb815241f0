package com.valtenix.shared.model

import kotlinx.serialization.Serializable

/** One entry of `get_vod_streams`. */
@Serializable
data class XtreamVodStream(
    val stream_id: Int = 0,
    val name: String = "",
    val container_extension: String = "",
    val stream_icon: String = "",
    val category_id: String = "",
    val added: String = "",
    val direct_source: String = "",
    val rating_5based: Double = 0.0,
)
