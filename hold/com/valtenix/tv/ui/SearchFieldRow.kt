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

private class SearchFieldRow(
    private val query: String,
    private val strings: TvStrings
) : Function1<@Composable () -> Unit, Unit> {
    @Composable
    public override fun invoke(inner: @Composable () -> Unit) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 14.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The weighted Box takes all width left in the row and stacks the hint and the field.
            Box(
                modifier = Modifier.weight(weight = 1f),
                contentAlignment = Alignment.TopStart
            ) {
                // The hint shows only while the query is empty, drawn under the field, and is cut
                // to one line.
                if (query.isEmpty()) {
                    Text(
                        text = strings.t("search"),
                        style = MaterialTheme.typography.bodyLarge,
                        color = Color(
                            color = 4284773515L
                        ),
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1
                    )
                }
                // The field is drawn after the hint, so it sits on top of it.
                inner()
            }
        }
    }
}
