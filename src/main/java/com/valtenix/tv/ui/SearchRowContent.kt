/*
 * Lays out a padded, full-width search row whose weighted box stacks a grey one-line placeholder
 * beneath caller-supplied input content while the query is empty.
 */
package com.valtenix.tv.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.valtenix.tv.i18n.TvStrings

/**
 * inner is always composed; query only decides whether the hint appears, so the caller owns the
 * actual editable field and its state.
 */
@Composable
internal fun SearchRowContent(query: String, strings: TvStrings, inner: @Composable () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // weight(1f) gives the Box a finite width, so the placeholder's
        // `overflow = Ellipsis, maxLines = 1` actually constrains the Text.
        Box(
            modifier = Modifier.weight(1f),
            contentAlignment = Alignment.TopStart,
        ) {
            // Any non-empty query, even a single space, hides the hint; its text comes from
            // strings under the "search" key.
            if (query.isEmpty()) {
                Text(
                    text = strings.t("search"),
                    color = Color(0xFF64748B),
                    style = MaterialTheme.typography.bodyLarge,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // Declared after the placeholder, so Box draws inner on top of it, both anchored at
            // the top-start corner.
            inner()
        }
    }
}
