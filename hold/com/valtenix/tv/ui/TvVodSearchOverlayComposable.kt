package com.valtenix.tv.ui

import androidx.compose.runtime.Composer
import com.valtenix.shared.model.XtreamCategory
import com.valtenix.shared.model.XtreamMovie

/** Captures the overlay's arguments so a recomposition can re-invoke
 *  [tvVodSearchOverlayBody] with them. */
internal class TvVodSearchOverlayComposable(
    private val listMode: Boolean,
    private val query: String,
    private val onQueryChange: (String) -> Unit,
    private val categories: List<XtreamCategory>,
    private val items: List<XtreamMovie>,
    private val title: String,
    private val selectedIndex: Int?,
    private val onDismiss: () -> Unit,
    private val onSelect: (XtreamMovie) -> Unit,
    private val onSelectCategory: (XtreamCategory) -> Unit,
    private val count: Int,
) : Function2<Composer, Int, Unit> {
    /**
     * Compose calls this with the caller's composer and change bitmask; both are forwarded
     * unchanged, so the body sees the same recomposition flags as a direct call would.
     */
    override fun invoke(composer: Composer, changed: Int) {
        // Argument order must match the body's parameter list exactly, since several neighbours
        // share types and a swap would still compile.
        tvVodSearchOverlayBody(
            listMode, query, onQueryChange, categories, items, title, selectedIndex,
            onDismiss, onSelect, onSelectCategory, count, composer, changed,
        )
    }
}
