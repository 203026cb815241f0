package com.valtenix.common.viewmodel

import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes

internal fun mediaItemForStreamUrl(url: String): MediaItem {
    // The query string is dropped and case ignored, so "a.M3U8?t=1" still maps to HLS.
    val path = url.substringBefore('?').lowercase()
    val mime =
        when {
            path.endsWith(".m3u8") -> MimeTypes.APPLICATION_M3U8
            path.endsWith(".ts") -> MimeTypes.VIDEO_MP2T
            else -> null
        }
    return if (mime != null) {
        MediaItem.Builder().setUri(url).setMimeType(mime).build()
    } else {
        // Other extensions leave the MIME type unset.
        MediaItem.fromUri(url)
    }
}
