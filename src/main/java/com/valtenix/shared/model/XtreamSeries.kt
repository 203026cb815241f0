package com.valtenix.shared.model

import kotlinx.serialization.Serializable

/** One entry of `get_series`. */
@Serializable
data class XtreamSeries(
    val series_id: Int = 0,
    val name: String = "",
    val cover: String = "",
    val plot: String = "",
    val last_modified: String = "",
    val category_id: String = "",
)
