/*
 * Pairs a label and URL with a playback mode, defaulting to auto.
 */
package com.valtenix.shared.network

data class CatchupPlaybackTrial(
    val label: String,
    val url: String,
    val playback: String = "auto"
)
