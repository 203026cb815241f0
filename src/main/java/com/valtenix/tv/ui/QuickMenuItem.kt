/*
 * Describes one menu entry by an icon and a label, with an italicInfoGlyph flag that defaults to
 * false.
 */
package com.valtenix.tv.ui

import androidx.compose.ui.graphics.vector.ImageVector

data class QuickMenuItem(val icon: ImageVector, val label: String, val italicInfoGlyph: Boolean = false)
