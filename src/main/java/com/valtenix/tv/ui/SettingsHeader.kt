/*
 * Draws the localized settings title as a single headline-style text in a fixed near-white color
 * inside a lazy list item.
 */
package com.valtenix.tv.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.valtenix.tv.i18n.TvStrings

@Composable
internal fun LazyItemScope.SettingsHeader(str: TvStrings) {
    Text(str.t("settings"), color = Color(0xFFF8FAFC), style = MaterialTheme.typography.headlineSmall)
}
