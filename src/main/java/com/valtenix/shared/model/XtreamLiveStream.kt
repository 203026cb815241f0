package com.valtenix.shared.model

import kotlinx.serialization.Serializable

/** One entry of `get_live_streams` (TV channel or radio station). */
@Serializable
data class XtreamLiveStream(
    val stream_id: Int = 0,
    val name: String = "",
    val stream_type: String = "",
    val stream_icon: String = "",
    val category_id: String = "",
    val tv_archive: Int = 0,
    val tv_archive_duration: Int = 0,
    val epg_channel_id: String = "",
    val custom_sid: String = "",
    val is_adult: String = "",
    val direct_source: String = "",
)
