/*
 * Click handler for one category in the default live-group picker. It stores that category's id as
 * the default live group and closes the picker.
 */
package com.valtenix.tv.ui

import androidx.compose.runtime.MutableState
import com.valtenix.common.data.UserPreferencesRepository
import com.valtenix.shared.model.XtreamCategory
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class GroupOptionClick(
    private val scope: CoroutineScope,
    private val prefs: UserPreferencesRepository,
    private val cat: XtreamCategory,
    private val defaultGroupPickerVisible: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            prefs.setDefaultLiveGroupId(cat.category_id)
        }
        // This runs right after the launch returns, before the save completes.
        defaultGroupPickerVisible.value = false
    }
}
