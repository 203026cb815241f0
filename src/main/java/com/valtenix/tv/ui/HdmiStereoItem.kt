/*
 * Renders a switch row in a lazy list that shows the HDMI stereo flag from the given state and
 * saves each toggle to the preferences repository in a coroutine.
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
internal fun LazyItemScope.HdmiStereoItem(
    str: TvStrings,
    scope: CoroutineScope,
    prefs: UserPreferencesRepository,
    hdmiStereoAudio: State<Boolean>,
) {
    SettingsSwitchRow(
        title = str.t("audioHdmiStereo"),
        checked = hdmiStereoAudio.value,
        onCheckedChange = remember(scope, prefs) { { v ->
            scope.launch { prefs.setHdmiStereoAudioOutput(v) }
        } },
        subtitle = str.t("audioHdmiStereoHint"),
    )
}
