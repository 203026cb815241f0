/*
 * Wraps one category row as a no-argument callback that selects it, then dismisses.
 */
package com.valtenix.tv.ui

import com.valtenix.shared.model.XtreamCategory

internal class CategorySelectAction(
    private val onSelectCategory: (XtreamCategory) -> Unit,
    private val row: VodSearchRow,
    private val onDismiss: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        // row must be a VodSearchRow.Category or the cast throws; selection runs before dismissal.
        onSelectCategory((row as VodSearchRow.Category).cat); onDismiss()
    }
}
