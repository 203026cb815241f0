/*
 * Names a selectable media track by its label, group index and track index.
 */
package com.valtenix.common.viewmodel

data class MediaTrackOption(
    val label: String,
    val groupIndex: Int,
    val trackIndex: Int,
)
