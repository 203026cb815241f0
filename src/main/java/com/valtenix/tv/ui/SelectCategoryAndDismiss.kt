/*
 * Passes the stored category to onSelectCategory, then calls onDismiss, so selection always
 * happens before dismissal.
 */
package com.valtenix.tv.ui

import com.valtenix.shared.model.XtreamCategory

private class SelectCategoryAndDismiss(
    private val onSelectCategory: (XtreamCategory) -> Unit,
    private val category: XtreamCategory,
    private val onDismiss: () -> Unit
) : Function0<Unit> {
    public override fun invoke() {
        onSelectCategory(category)
        onDismiss()
    }
}
