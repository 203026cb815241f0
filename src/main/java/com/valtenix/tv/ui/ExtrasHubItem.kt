/*
 * Wraps a movie or a series in one sealed type, so an ExtrasHubRow can list both under a shared
 * label and image.
 */
package com.valtenix.tv.ui

import com.valtenix.shared.model.XtreamSeries
import com.valtenix.shared.model.XtreamVodStream

internal sealed class ExtrasHubItem {
    abstract val label: String
    abstract val imageUrl: String

    data class Movie(val vod: XtreamVodStream) : ExtrasHubItem() {
        override val label: String get() = vod.name
        override val imageUrl: String get() = vod.stream_icon
    }

    /**
     * Shows use the series cover as their image; both getters read the wrapped model on each
     * access.
     */
    data class Show(val series: XtreamSeries) : ExtrasHubItem() {
        override val label: String get() = series.name
        override val imageUrl: String get() = series.cover
    }
}
