/*
 * Click handler for one live-list theme option, given as a pair whose first element is the value
 * that gets stored. It saves that value and closes the theme picker.
 */
package com.valtenix.tv.ui

import androidx.compose.runtime.MutableState
import com.valtenix.common.data.UserPreferencesRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class LiveListThemeOptionClick(
    private val scope: CoroutineScope,
    private val prefs: UserPreferencesRepository,
    private val opt: Pair<String, String>,
    private val liveListThemePickerVisible: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // The save runs in scope, so the next line hides the picker without waiting for it.
        scope.launch { prefs.setLiveListTheme(opt.first) }
        liveListThemePickerVisible.value = false
    }
}
