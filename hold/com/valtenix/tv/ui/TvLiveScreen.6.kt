package com.valtenix.tv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.SubcomposeLayout
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import java.util.Calendar
import java.util.Locale

/** Narrow full-height strip that shows the group label rotated, centered in the strip. */
@Composable
fun CollapsedGroupBar(
    label: String,
    modifier: Modifier = Modifier
) {
    val listUi = LocalLiveListUiColors.current
    val headerStyle = liveListColumnHeaderStyle(MaterialTheme.typography)
    val labelColor = listUi.collapsedGroupLabel
    SubcomposeLayout(
        modifier =
            modifier
                .fillMaxHeight()
                .clip(RectangleShape)
                .background(listUi.panelCatsBg)
                .padding(vertical = 8.dp)
    ) { constraints ->
        // The rotated label may be as wide as the strip is tall.
        val maxW = constraints.maxHeight.coerceAtLeast(1)
        // The padding is applied twice, once on each side of the line, when the strip width is
        // computed.
        val pad = 6.dp.roundToPx()
        val minW = CollapsedGroupBarMinWidth.roundToPx()
        // One unrotated line of the label; its height decides the strip width.
        val linePlaceable =
            subcompose("collapsedGroupLineBox") {
                // This copy is measured only to read its height and is never placed.
                Text(
                    text = label,
                    style = headerStyle.copy(fontWeight = FontWeight.Medium),
                    color = labelColor,
                    maxLines = 1,
                    softWrap = false
                )
            }
                .first()
                .measure(Constraints(0, Int.MAX_VALUE, 0, Int.MAX_VALUE))
        // Width is the line height plus 6 dp on each side, never below CollapsedGroupBarMinWidth;
        // for a 20 px line and 6 px padding that is 32 px.
        val wrapW = (linePlaceable.height + pad * 2).coerceAtLeast(minW)
        val labelPlaceable =
            subcompose("collapsedGroupLabel") {
                // Label rotated by -90 degrees around the center of a zero-sized box.
                Box(modifier = Modifier.size(0.dp)) {
                    Text(
                        text = label,
                        style = headerStyle.copy(fontWeight = FontWeight.Medium),
                        color = labelColor,
                        maxLines = 1,
                        softWrap = false,
                        overflow = TextOverflow.Clip,
                        modifier =
                            Modifier
                                .align(Alignment.Center)
                                .wrapContentSize(Alignment.Center, unbounded = true)
                                .graphicsLayer {
                                    // Rotating in the graphics layer changes only drawing, not
                                    // measured size, so the text is drawn sideways and overflows
                                    // the zero-sized box without affecting layout.
                                    rotationZ = -90f
                                    transformOrigin = TransformOrigin.Center
                                }
                    )
                }
            }
                .first()
                .measure(Constraints(0, maxW, 0, Int.MAX_VALUE))
        // The strip takes only the label line's height plus padding in width, and the full
        // available height, so the label's own layout size never widens the strip.
        layout(wrapW, constraints.maxHeight) {
            labelPlaceable.place(
                (wrapW - labelPlaceable.width) / 2,
                (constraints.maxHeight - labelPlaceable.height) / 2
            )
        }
    }
}

fun formatPortalServiceExpiry(expiresAtMs: Long): String {
    // Zero or negative timestamps mean no known expiry and yield an empty string.
    if (expiresAtMs <= 0) return ""
    // Day, month and year come from the device's default time zone, so the same timestamp can show
    // a different date on another device.
    val c = Calendar.getInstance().apply { timeInMillis = expiresAtMs }
    return String.format(
        Locale.getDefault(),
        "%02d.%02d.%04d",
        c.get(Calendar.DAY_OF_MONTH),
        c.get(Calendar.MONTH) + 1,
        c.get(Calendar.YEAR)
    )
}
