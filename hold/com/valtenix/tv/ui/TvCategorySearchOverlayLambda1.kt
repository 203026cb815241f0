package com.valtenix.tv.ui

import androidx.compose.runtime.Composer
import com.valtenix.shared.model.XtreamCategory

/**
 * Holds every argument of the overlay so Compose can call it again with the same values when it
 * recomposes the scope.
 */
internal class TvCategorySearchOverlayLambda1(
    private val visible: Boolean,
    private val query: String,
    private val onQueryChange: (String) -> Unit,
    private val rows: List<XtreamCategory>,
    private val placeholder: String,
    private val onDismiss: () -> Unit,
    private val onSelectCategory: (XtreamCategory) -> Unit,
    private val flags: Int
) : Function2<Composer, Int, Unit> {
    /**
     * Hands `changed` to the overlay as it arrives, so the overlay still sees which arguments
     * changed.
     */
    override fun invoke(composer: Composer, changed: Int) {
        tvCategorySearchOverlayLambda(
            visible,
            query,
            onQueryChange,
            rows,
            placeholder,
            onDismiss,
            onSelectCategory,
            flags,
            composer,
            changed,
        )
    }

}
