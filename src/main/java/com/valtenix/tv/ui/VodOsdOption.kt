package com.valtenix.tv.ui

import androidx.compose.ui.graphics.vector.ImageVector

/** Icon and caption of a VOD OSD option. */
internal data class VodOsdOption(
    val icon: ImageVector,
    val caption: String,
    val enabled: Boolean = true,
)
