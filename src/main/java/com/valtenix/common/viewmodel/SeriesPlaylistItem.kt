package com.valtenix.common.viewmodel

/** One episode entry in a flattened series playlist. */
data class SeriesPlaylistItem(
    val season: String,
    val episodeNum: Int,
    val episodeTitle: String,
    val progressStorageKey: String,
    val episodeId: String,
)
