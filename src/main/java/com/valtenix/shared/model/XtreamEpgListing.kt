package com.valtenix.shared.model

import kotlinx.serialization.Serializable

/** One programme of `get_short_epg` / `get_simple_data_table`; title and description are Base64. */
@Serializable
data class XtreamEpgListing(
    val id: String = "",
    val title: String = "",
    val description: String = "",
    val start: String = "",
    val end: String = "",
    val stream_id: String = "",
    val start_timestamp: Long = 0L,
    val stop_timestamp: Long = 0L,
    val has_archive: Int = 0,
    val now_playing: Int = 0,
)
