package com.valtenix.tv.ui

import androidx.compose.runtime.MutableState

import com.valtenix.shared.model.XtreamCategory
import com.valtenix.shared.model.XtreamLiveStream

/**
 * Publishes the categories and the stream list together, replacing any previous load.
 */
private fun catchupLoadArchive(catsWithArchive: List<XtreamCategory>, all: List<XtreamLiveStream>, categories: MutableState<List<XtreamCategory>>, archival: MutableState<List<XtreamLiveStream>>) {
    categories.value = catsWithArchive
    
    archival.value = all
}
