package com.valtenix.tv.ui

import androidx.compose.runtime.MutableState

import com.valtenix.shared.model.XtreamCategory
import com.valtenix.shared.model.XtreamLiveStream

import kotlin.collections.emptyList

/**
 * Empties both lists so no stale archive entries stay visible.
 */
private fun catchupClearArchive(categories: MutableState<List<XtreamCategory>>, archival: MutableState<List<XtreamLiveStream>>) {
    categories.value = emptyList()
    
    archival.value = emptyList()
}
