/*
 * Renders a settings row that shows the current audio auto-level mode. Clicking the row only sets
 * a shared visibility flag to true to open the mode picker; the picker itself is shown and handled
 * elsewhere.
 */
package com.valtenix.tv.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.valtenix.tv.i18n.TvStrings

@Composable
internal fun LazyItemScope.AudioAutoLevelModeRow(
    str: TvStrings,
    audioAutoLevelModeCode: State<String>,
    audioAutoLevelModePickerVisible: MutableState<Boolean>
) {
    val code = audioAutoLevelModeCode.value
    // Only the code "night" gets the night label; any other value, including an empty or unknown
    // code, shows the normal label.
    val modeSummary = when (code) {
        "night" -> str.t("audioAutoLevelModeNight")
        else -> str.t("audioAutoLevelModeNormal")
    }
    val modeLabel = str.t("audioAutoLevelMode")
    // Remembered with no keys, so every recomposition reuses the lambda and the state object
    // captured on first composition.
    val onOpenAudioModePicker = remember { { audioAutoLevelModePickerVisible.value = true } }
    SettingsSelectRow(
        label = modeLabel,
        valueText = modeSummary,
        onClick = onOpenAudioModePicker
    )
}
