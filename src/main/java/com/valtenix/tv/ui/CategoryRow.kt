package com.valtenix.tv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.valtenix.tv.theme.BodleColors

/**
 * One row of a group column (live and radio groups, portals, archive days and programmes).
 * [colFocused] marks the row holding the column's D-pad focus, [selected] the group in use; the
 * optional [count] is drawn as a badge.
 */
@Composable
fun CategoryRow(
    label: String,
    selected: Boolean,
    colFocused: Boolean,
    isFirst: Boolean = false,
    count: Int? = null,
    onClick: () -> Unit,
) {
    val listUi = LocalLiveListUiColors.current
    val light = listUi.lightListRows
    val shape = RoundedCornerShape(10.dp)
    // Focus wins over selection, so the focused row reads the same in both palettes.
    val background = when {
        // A light list fills the focused row green, and a dark one uses the focus fill.
        colFocused -> if (light) BodleColors.green else BodleColors.focusFill
        selected -> BodleColors.FocusSelectionBg
        else -> Color.Transparent
    }
    val textColor = when {
        light && colFocused -> BodleColors.onGreen
        // Light rows use dark text unless focused.
        light -> Color(0xFF1C1C1E)
        colFocused || selected -> BodleColors.textBright
        else -> BodleColors.textSecondary
    }
    // The first row's 2 dp top gap sits outside the clip and background, so it stays transparent.
    // The inner padding comes after clickable, so the padded area takes clicks too.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = if (isFirst) 2.dp else 0.dp)
            .clip(shape)
            .background(background, shape)
            .then(if (colFocused) Modifier.border(1.5.dp, BodleColors.focusRing, shape) else Modifier)
            .clickable(onClick = onClick)
            .padding(horizontal = CatColPadH, vertical = 6.dp + CatColDenseRowPadV),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = label,
            modifier = Modifier.weight(1f),
            color = textColor,
            style = liveListColumnHeaderStyle(MaterialTheme.typography).boostIf(colFocused),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // A count of zero still draws a badge; only null hides it.
        if (count != null) CategoryRowCountText(light, colFocused, count.toString())
    }
}

/** Scrolls the focused [row] to the top only when it is out of view, so D-pad focus stays on screen. */
internal suspend fun LazyListState.keepRowInView(row: Int) {
    val visible = layoutInfo.visibleItemsInfo
    // Before layout there are no visible items and nothing scrolls. With items 3 to 9 shown, row
    // 12 scrolls to the top and row 5 does not.
    if (visible.isNotEmpty() && (row < visible.first().index || row > visible.last().index)) scrollToItem(row)
}
