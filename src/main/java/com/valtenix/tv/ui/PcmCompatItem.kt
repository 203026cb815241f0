/*
 * Renders a switch row in a lazy list that shows the forced PCM flag from forcePcmAudio and saves
 * each toggle to the preferences repository in a coroutine.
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
internal fun LazyItemScope.PcmCompatItem(
    str: TvStrings,
    scope: CoroutineScope,
    prefs: UserPreferencesRepository,
    forcePcmAudio: State<Boolean>,
) {
    SettingsSwitchRow(
        title = str.t("audioPcmCompat"),
        checked = forcePcmAudio.value,
        onCheckedChange = remember(scope, prefs) { { v ->
            scope.launch { prefs.setForcePcmAudioOutput(v) }
        } },
        subtitle = str.t("audioPcmCompatHint"),
    )
}
