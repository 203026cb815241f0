package com.valtenix.shared.model

import kotlinx.serialization.Serializable

/** One episode of `get_series_info`. */
@Serializable
data class XtreamEpisode(
    val id: String = "",
    val episode_num: Int = 0,
    val title: String = "",
    val season: Int = 0,
    val container_extension: String = "",
    val direct_source: String = "",
)
