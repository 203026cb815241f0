package com.valtenix.tv.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow

/**
 * Draws the group label on a single unwrapped line; text longer than the bar is drawn past its
 * bounds rather than cut.
 */
private class CollapsedGroupBarLineBox(
    private val label: String,
    private val color: Long,
    private val style: TextStyle,
) {
    @Composable
    operator fun invoke() {
        Text(
            text = label,
            color = Color(color.toULong()),
            overflow = TextOverflow.Visible,
            softWrap = false,
            maxLines = 1,
            style = style,
        )
    }
}
