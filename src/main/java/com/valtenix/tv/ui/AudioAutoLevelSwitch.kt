/*
 * Shows a settings switch for audio auto-leveling. Its checked state is read from the passed-in
 * State, and each toggle is saved through the preferences repository in a coroutine. The switch
 * shows the new value only after that State is updated from outside.
 */
package com.valtenix.tv.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.valtenix.common.data.UserPreferencesRepository
import com.valtenix.tv.i18n.TvStrings
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun LazyItemScope.AudioAutoLevelSwitch(
    str: TvStrings,
    scope: CoroutineScope,
    prefs: UserPreferencesRepository,
    audioAutoLevelEnabled: State<Boolean>
) {
    val auto = str.t("audioAutoLevel")
    val autoHint = str.t("audioAutoLevelHint")
    val checked = audioAutoLevelEnabled.value
    // Keyed on scope and prefs so the handler is rebuilt when either changes; each toggle launches
    // its own coroutine instead of blocking the click callback.
    val onChecked: (Boolean) -> Unit = remember(scope, prefs) {
        { v: Boolean -> scope.launch { prefs.setAudioAutoLevelEnabled(v) } }
    }
    SettingsSwitchRow(
        title = auto,
        checked = checked,
        onCheckedChange = onChecked,
        subtitle = autoHint
    )
}
