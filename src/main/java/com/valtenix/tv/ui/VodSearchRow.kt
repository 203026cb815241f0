/*
 * Models three row kinds as a sealed hierarchy: a category, a titled section, or a VOD stream with
 * an optional date string.
 */
package com.valtenix.tv.ui

import com.valtenix.shared.model.XtreamCategory
import com.valtenix.shared.model.XtreamVodStream

sealed class VodSearchRow {
    data class Category(val cat: XtreamCategory) : VodSearchRow()
    data class Section(val title: String) : VodSearchRow()
    data class VodTitle(val stream: XtreamVodStream, val dateStr: String?) : VodSearchRow()
}
