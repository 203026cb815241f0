package com.valtenix.shared.model

import kotlinx.serialization.Serializable

/** `info` of `get_vod_info`. */
@Serializable
data class XtreamVodInfoDetail(
    val name: String? = null,
    val movie_image: String? = null,
    val plot: String? = null,
    val genre: String? = null,
    val releasedate: String? = null,
    val rating: String? = null,
)
