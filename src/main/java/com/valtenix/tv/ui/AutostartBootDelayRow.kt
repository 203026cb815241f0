/*
 * Shows the autostart boot delay as a settings row with a localized label, followed by a small
 * grey hint text. Tapping the row only sets the picker visibility flag to true; the picking itself
 * is left to whatever observes that flag.
 */
package com.valtenix.tv.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.valtenix.tv.i18n.TvStrings

@Composable
internal fun LazyItemScope.AutostartBootDelayRow(
    str: TvStrings,
    autostartBootDelayMs: State<Long>,
    autostartBootDelayPickerVisible: MutableState<Boolean>,
) {
    // Zero or any negative delay is shown as the immediate label, not as a seconds count.
    val delayLabel = if (autostartBootDelayMs.value <= 0L) {
        str.t("tvAutostartBootDelayImmediate")
    } else {
        // Integer division truncates to whole seconds, so 2500 ms displays as 2 and 999 ms as 0.
        str.t("tvAutostartBootDelaySeconds", "seconds" to (autostartBootDelayMs.value / 1000L).toString())
    }
    SettingsSelectRow(
        str.t("tvAutostartBootDelay"),
        delayLabel,
        remember { { autostartBootDelayPickerVisible.value = true } },
    )
    Text(
        text = str.t("tvAutostartBootDelayHint"),
        modifier = Modifier.padding(start = 4.dp, top = 2.dp, bottom = 4.dp),
        color = Color(0xFF64748B),
        style = MaterialTheme.typography.bodySmall,
    )
}
