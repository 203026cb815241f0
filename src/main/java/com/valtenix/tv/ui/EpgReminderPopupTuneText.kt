/*
 * Renders the popup's tune label from the epgReminderTune key with the same layout, colour and
 * style as the dismiss label, so both choices match.
 */
package com.valtenix.tv.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.valtenix.tv.i18n.TvStrings

@Composable
internal fun EpgReminderPopupTuneText(str: TvStrings) {
    // Without fillMaxWidth the Text would wrap its content, and the centre alignment would have no
    // visible effect.
    Text(
        text = str.t("epgReminderTune"),
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 10.dp, vertical = 14.dp),
        color = Color(0xFFF8FAFC),
        textAlign = TextAlign.Center,
        style = MaterialTheme.typography.titleSmall,
    )
}
