/*
 * Confirm action for one autostart boot delay option: calling it saves that delay to preferences
 * in the background and hides the delay picker.
 */
package com.valtenix.tv.ui

import androidx.compose.runtime.MutableState
import com.valtenix.common.data.UserPreferencesRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class AutostartBootDelayConfirm(
    private val scope: CoroutineScope,
    private val prefs: UserPreferencesRepository,
    private val opt: Pair<Long, String>,
    private val autostartBootDelayPickerVisible: MutableState<Boolean>,
) : Function0<Unit> {
    override operator fun invoke() {
        // The Long half of opt is passed as the delay in milliseconds and the label half is
        // unused; the picker closes without waiting for the write.
        scope.launch { prefs.setTvAutostartBootDelayMs(opt.first) }
        autostartBootDelayPickerVisible.value = false
    }
}
