package com.valtenix.tv.ui

import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Renders the play, optional resume and back buttons in that order, spaced 12 dp apart; a null
 * onResume drops the middle button, leaving play and back.
 */
@Composable
private fun ExtrasDetailButtons(
    onPlay: () -> Unit,
    onResume: (() -> Unit)?,
    onBack: () -> Unit,
    playLabel: String,
    resumeLabel: String,
    backLabel: String,
) {
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        // Each button applies focusable(false) to its own modifier, so every one repeats it.
        Button(onClick = onPlay, modifier = Modifier.focusable(false)) {
            Text(playLabel)
        }
        // The resume button is shown only when a resume action is available.
        if (onResume != null) {
            Button(onClick = onResume, modifier = Modifier.focusable(false)) {
                Text(resumeLabel)
            }
        }
        Button(onClick = onBack, modifier = Modifier.focusable(false)) {
            Text(backLabel)
        }
    }
}
