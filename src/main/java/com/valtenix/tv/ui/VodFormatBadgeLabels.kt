package com.valtenix.tv.ui

/** Short badge labels from VOD metadata. */
internal data class VodFormatBadgeLabels(
    val videoRes: String?,
    val videoCodec: String?,
    val audio: String?,
)
