/*
 * Renders the "all groups" entry of the default live-group picker as a settings row that asks for
 * initial focus. Clicking the row clears the stored default group id in the background and hides
 * the picker. The row shows as selected while no default group is set.
 */
package com.valtenix.tv.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import com.valtenix.common.data.AppSettings
import com.valtenix.common.data.UserPreferencesRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class AllGroupItem(
    private val firstRowFocus: FocusRequester,
    private val allLabel: String,
    private val scope: CoroutineScope,
    private val prefs: UserPreferencesRepository,
    private val settings: State<AppSettings>,
    private val defaultGroupPickerVisible: MutableState<Boolean>,
) {
    @Composable
    fun LazyItemScope.Content() {
        // The "all" row is selected when no default group is stored
        val allSelected = settings.value.defaultLiveGroupId == null
        val modifier = Modifier.focusRequester(firstRowFocus)
        // Keyed on scope and prefs, so recomposition reuses the same click lambda instead of
        // building a new one each time Content runs.
        val onClick = remember(scope, prefs) {
            {
                scope.launch {
                    prefs.setDefaultLiveGroupId(null)
                }
                // The picker is hidden at once, without waiting for the launched write to finish,
                // so it closes while the preference is still being saved.
                defaultGroupPickerVisible.value = false
            }
        }
        SettingsRow(
            title = allLabel,
            selected = allSelected,
            onClick = onClick,
            modifier = modifier,
            requestInitialFocus = true,
        )
    }
}
