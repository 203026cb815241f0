/*
 * Pairs a VOD stream with a storage key and a resume position in milliseconds.
 */
package com.valtenix.tv.ui

import com.valtenix.shared.model.XtreamVodStream

internal data class PendingExtrasVodResume(
    val vod: XtreamVodStream,
    val storageKey: String,
    val positionMs: Long,
)
