/*
 * Shows the current live list theme as a settings row and opens the theme picker by setting its
 * visibility flag when tapped.
 */
package com.valtenix.tv.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

import com.valtenix.tv.i18n.TvStrings

@Composable
internal fun LazyItemScope.LiveListThemeRow(
    str: TvStrings,
    liveListThemeCode: State<String>,
    liveListThemePickerVisible: MutableState<Boolean>,
) {
    // Only the exact code "light" maps to the light label; every other code shows the classic
    // label.
    val liveListThemeLabel = if (liveListThemeCode.value == "light") {
        str.t("settingsLiveListThemeLight")
    } else {
        str.t("settingsLiveListThemeClassic")
    }
    SettingsSelectRow(
        str.t("settingsLiveListTheme"),
        liveListThemeLabel,
        remember { { liveListThemePickerVisible.value = true } },
    )
}
