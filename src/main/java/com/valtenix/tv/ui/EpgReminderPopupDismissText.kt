/*
 * Renders the EPG reminder popup's dismiss label from the epgReminderDismiss string key as
 * full-width, centred titleSmall text in a fixed colour.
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
internal fun EpgReminderPopupDismissText(str: TvStrings) {
    // Filling the width first gives TextAlign.Center room to centre the label, and the padding
    // then insets it inside that width.
    Text(
        text = str.t("epgReminderDismiss"),
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 10.dp, vertical = 14.dp),
        color = Color(0xFFF8FAFC),
        textAlign = TextAlign.Center,
        style = MaterialTheme.typography.titleSmall,
    )
}
