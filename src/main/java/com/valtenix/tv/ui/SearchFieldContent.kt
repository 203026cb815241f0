/*
 * Lays out the search field decoration as a padded full-width row whose weighted box stacks the
 * placeholder beneath the actual text field.
 */
package com.valtenix.tv.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/** Decoration for the search text field: shows the placeholder while the query is empty. */
@Composable
internal fun SearchFieldContent(
    query: MutableState<String>,
    searchPlaceholder: String,
    inner: @Composable () -> Unit,
) {
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Box draws children in order, so the placeholder is drawn first and the inner field is
        // layered over it, both anchored top-start.
        Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
            // Reading the state value during composition means typing the first character or
            // clearing the query recomposes and toggles the placeholder.
            if (query.value.isEmpty()) {
                // Kept to one ellipsized line so a long placeholder cannot grow the row's height.
                Text(
                    searchPlaceholder,
                    color = Color(0xFF64748B),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.bodyLarge,
                )
            }
            inner()
        }
    }
}
