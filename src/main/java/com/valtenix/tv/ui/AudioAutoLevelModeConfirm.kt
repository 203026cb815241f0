/*
 * Confirm action for one audio auto-level mode option: calling it saves the option's code to
 * preferences in the background and hides the mode picker.
 */
package com.valtenix.tv.ui

import androidx.compose.runtime.MutableState
import com.valtenix.common.data.UserPreferencesRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class AudioAutoLevelModeConfirm(
    private val scope: CoroutineScope,
    private val prefs: UserPreferencesRepository,
    private val opt: Pair<String, String>,
    private val audioAutoLevelModePickerVisible: MutableState<Boolean>,
) : Function0<Unit> {
    override operator fun invoke() {
        // Only the first element of the pair is saved; launch does not suspend, so the picker is
        // hidden without waiting for the write to finish.
        scope.launch { prefs.setAudioAutoLevelMode(opt.first) }
        audioAutoLevelModePickerVisible.value = false
    }
}
