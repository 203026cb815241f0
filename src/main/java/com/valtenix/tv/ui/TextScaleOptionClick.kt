/*
 * Click handler for one text-size option. It writes the scale's code as the TV text scale
 * preference and closes the text-size picker.
 */
package com.valtenix.tv.ui

import androidx.compose.runtime.MutableState
import com.valtenix.common.data.UserPreferencesRepository
import com.valtenix.tv.theme.TvTextScale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class TextScaleOptionClick(
    private val scope: CoroutineScope,
    private val prefs: UserPreferencesRepository,
    private val scale: TvTextScale,
    private val textSizePickerVisible: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            prefs.setTvTextScale(scale.code)
        }
        // This is set right after launching, so the picker closes before the preference write
        // completes.
        textSizePickerVisible.value = false
    }
}
