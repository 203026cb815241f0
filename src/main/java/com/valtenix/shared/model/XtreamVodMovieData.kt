package com.valtenix.shared.model

import kotlinx.serialization.Serializable

/** `movie_data` of `get_vod_info`. */
@Serializable
data class XtreamVodMovieData(
    val stream_id: Int = 0,
    val name: String = "",
    val added: String = "",
    val category_id: String = "",
    val container_extension: String = "",
    val direct_source: String = ""
)
