/*
 * Draws a narrow, full-height clickable search strip: a glyph at the top of a vertically centered
 * column, then the trimmed label spelled out one character per row. The focused flag drives the
 * border width and color and the glyph tint, while letters always use letterColor. The caller owns
 * focus state and the click action, and the composable keeps no state of its own.
 */
package com.valtenix.tv.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.valtenix.tv.theme.BodleColors

/** Vertical strip: magnifier + one letter per line; whitespace in the label becomes a small gap. */
@Composable
fun TvSearchRailStrip(
    focused: Boolean,
    onClick: () -> Unit,
    searchLabel: String,
    iconStyle: TextStyle,
    letterStyle: TextStyle,
    focusRing: Color,
    idleIcon: Color,
    letterColor: Color,
    rowBorder: Color,
    width: Dp = 52.dp,
) {
    // Corners are square, and the background is a fixed theme color at 95% alpha rather than a
    // parameter; focus changes only the border, from 1 dp in rowBorder to 2 dp in focusRing.
    Surface(
        onClick = onClick,
        modifier = Modifier
            .width(width)
            .fillMaxHeight(),
        shape = RoundedCornerShape(0.dp),
        color = BodleColors.bgDeep.copy(alpha = 0.95f),
        border = BorderStroke(
            width = if (focused) 2.dp else 1.dp,
            color = if (focused) focusRing else rowBorder,
        ),
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 2.dp, vertical = 10.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center,
        ) {
            // The glyph takes the focus-ring color while focused and idleIcon otherwise, so it
            // signals focus together with the border.
            Text(
                text = "\u2315",
                color = if (focused) focusRing else idleIcon,
                style = iconStyle,
            )
            Spacer(Modifier.height(10.dp))
            // trim() drops outer whitespace, so gaps only appear between words; for " TV Guide "
            // this gives T, V, a 3 dp gap, then G, u, i, d, e. Each inner whitespace character
            // adds its own gap, so two spaces give 6 dp, and a blank label leaves only the glyph.
            for (ch in searchLabel.trim()) {
                if (ch.isWhitespace()) {
                    Spacer(Modifier.height(3.dp))
                } else {
                    // maxLines = 1 keeps each character to one row inside the 48 dp inner width of
                    // the default 52 dp strip.
                    Text(
                        text = ch.toString(),
                        color = letterColor,
                        maxLines = 1,
                        style = letterStyle,
                    )
                }
            }
        }
    }
}
