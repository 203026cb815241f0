package com.valtenix.tv.ui

import com.valtenix.shared.model.XtreamVodStream

/**
 * Same fields as the extras variant, but a separate type, so search and extras resumes
 * cannot be mixed up.
 */
internal data class PendingSearchVodResume(
    val vod: XtreamVodStream,
    val storageKey: String,
    val positionMs: Long,
)
