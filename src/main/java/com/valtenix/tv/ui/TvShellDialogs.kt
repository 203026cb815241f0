package com.valtenix.tv.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import com.valtenix.tv.i18n.LocalTvStrings
import com.valtenix.tv.theme.BodleColors

/** Tells the user how many days are left on the subscription; OK dismisses it for today. */
@Composable
fun TvSubscriptionExpiryDialog(visible: Boolean, daysLeft: Int, onDismiss: () -> Unit) {
    if (!visible) return
    val str = LocalTvStrings.current
    AlertDialog(
        onDismissRequest = onDismiss,
        text = {
            Text(
                if (daysLeft == 1) str.t("subscriptionExpiringOneDay")
                else str.t("subscriptionExpiringDays", "days" to daysLeft.toString()),
            )
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text(str.t("subscriptionExpiringOk")) } },
        containerColor = BodleColors.bgElevated,
        textContentColor = BodleColors.text,
    )
}

/** Asks before leaving playback: Back leaves ([onConfirm]), Continue watching stays ([onDismiss]). */
@Composable
fun TvVodSeriesExitDialog(visible: Boolean, onConfirm: () -> Unit, onDismiss: () -> Unit) {
    if (!visible) return
    val str = LocalTvStrings.current
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(str.t("vodExitPlaybackTitle")) },
        text = { Text(str.t("vodExitPlaybackMessage")) },
        confirmButton = {
            Row(horizontalArrangement = Arrangement.End) {
                TextButton(onClick = onDismiss) { Text(str.t("continueWatching")) }
                TextButton(onClick = onConfirm) { Text(str.t("back")) }
            }
        },
        containerColor = BodleColors.bgElevated,
        titleContentColor = BodleColors.textBright,
        textContentColor = BodleColors.text,
    )
}

