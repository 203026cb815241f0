package com.valtenix.shared.model

import kotlinx.serialization.Serializable

/** Answer of `get_series_info`: the series and its episodes by season number. */
@Serializable
data class XtreamSeriesInfo(
    val info: XtreamSeriesInfoDetail = XtreamSeriesInfoDetail(),
    val episodes: Map<String, List<XtreamEpisode>> = emptyMap(),
)

/** `info` of `get_series_info`. */
@Serializable
data class XtreamSeriesInfoDetail(
    val name: String = "",
    val cover: String = "",
    val plot: String = "",
    val genre: String = "",
    val releaseDate: String = "",
    val rating: String = "",
    val backdrop_path: List<String> = emptyList(),
    val last_modified: String = "",
    val category_id: String = "",
)
