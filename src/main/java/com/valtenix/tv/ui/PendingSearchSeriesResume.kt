/*
 * Holds a season as a string, one episode, a storage key and a resume position in milliseconds.
 */
package com.valtenix.tv.ui

import com.valtenix.shared.model.XtreamEpisode

internal data class PendingSearchSeriesResume(
    val season: String,
    val episode: XtreamEpisode,
    val storageKey: String,
    val positionMs: Long,
)
