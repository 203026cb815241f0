/*
 * Draws a category row's count as small compact-list text, tinted according to the row's light and
 * focused state.
 */
package com.valtenix.tv.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.valtenix.tv.theme.BodleColors

@Composable
internal fun CategoryRowCountText(light: Boolean, focused: Boolean, countText: String) {
    // Focus matters only when light is true: light and focused gives onGreen, light alone gives
    // greenDim, and any other row gives greenHover whatever its focus.
    val countColor = if (light && focused)
        BodleColors.onGreen
    else if (light)
        BodleColors.greenDim
    else
      BodleColors.greenHover
    Text(
        text = countText,
        modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp),
        color = countColor,
        style = MaterialTheme.typography.labelSmall.compactList(),
    )
}
