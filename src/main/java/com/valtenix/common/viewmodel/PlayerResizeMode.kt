/*
 * Two ways the video fills its frame, each mapped to the matching AspectRatioFrameLayout resize
 * mode.
 */
package com.valtenix.common.viewmodel

import androidx.media3.ui.AspectRatioFrameLayout

enum class PlayerResizeMode {
    Fit,
    Zoom;

    fun toExoResizeMode(): Int =
        when (this) {
            Fit -> AspectRatioFrameLayout.RESIZE_MODE_FIT
            Zoom -> AspectRatioFrameLayout.RESIZE_MODE_ZOOM
        }
}
