package com.valtenix.tv.ui

/** Titled horizontal row of extras hub items. */
internal data class ExtrasHubRow(
    val id: String,
    val title: String,
    val allItems: List<ExtrasHubItem>,
)
