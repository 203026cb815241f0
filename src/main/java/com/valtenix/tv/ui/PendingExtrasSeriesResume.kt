/*
 * Bundles a season, episode, storage key and millisecond position for resuming series playback.
 */
package com.valtenix.tv.ui

import com.valtenix.shared.model.XtreamEpisode

internal data class PendingExtrasSeriesResume(
    val season: String,
    val episode: XtreamEpisode,
    val storageKey: String,
    val positionMs: Long,
)
