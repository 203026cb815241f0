package com.valtenix.tv.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow

/**
 * Draws the collapsed group label on one line, turned a quarter counter-clockwise so it reads
 * upward.
 */
private class CollapsedGroupBarPlaceable(
    private val label: String,
    private val color: Long,
    private val style: TextStyle,
) {
    @Composable
    operator fun invoke() {
        Text(
            label,
            color = Color(color.toULong()),
            overflow = TextOverflow.Visible,
            softWrap = false,
            maxLines = 1,
            style = style,
            modifier = Modifier.rotate(-90f),
        )
    }
}
