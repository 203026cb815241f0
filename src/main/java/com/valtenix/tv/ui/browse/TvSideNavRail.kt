/*
 * Draws a vertical TV navigation rail with five main destinations at the top and Settings pinned
 * at the bottom. Each entry's tint and size come from selection and focus values passed in by the
 * caller, which owns all the state: the selected item, whether the rail has focus, the focus index
 * and whether the rail is expanded. TvSideNavRail builds the item lists and gives every entry one
 * flat focus index, while TvSideNavEntry only draws a single icon with an optional hint below it.
 */
package com.valtenix.tv.ui.browse

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.LiveTv
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Tv
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.valtenix.tv.theme.BodleColors

/**
 * An idle icon is white at half opacity, so its hint ends up at 0.5 × 0.72 = 0.36 alpha.
 */
private val NavIconIdle = Color.White.copy(alpha = 0.5f)

private val NavIconSelected = BodleColors.green

private val NavIconFocused = Color.White

@Composable
@Suppress("LongParameterList", "LongMethod")
fun TvSideNavRail(
    selected: BrowseNavItem,
    navFocused: Boolean,
    focusIndex: Int,
    navVisible: Boolean,
    homeLabel: String,
    searchLabel: String,
    vodLabel: String,
    seriesLabel: String,
    liveLabel: String,
    settingsLabel: String,
    homeHint: String,
    searchHint: String,
    vodHint: String,
    seriesHint: String,
    liveHint: String,
    settingsHint: String,
    modifier: Modifier = Modifier,
) {
    // The order of this list sets focus indices 0 to 4, so reordering it changes which entry a
    // given focusIndex highlights.
    val mainItems: List<Triple<BrowseNavItem, ImageVector, Pair<String, String>>> =
        listOf(
            Triple(BrowseNavItem.Home, Icons.Filled.Home, homeLabel to homeHint),
            Triple(BrowseNavItem.Search, Icons.Filled.Search, searchLabel to searchHint),
            Triple(BrowseNavItem.Vod, Icons.Filled.Movie, vodLabel to vodHint),
            Triple(BrowseNavItem.Series, Icons.Filled.Tv, seriesLabel to seriesHint),
            Triple(BrowseNavItem.Live, Icons.Filled.LiveTv, liveLabel to liveHint),
        )
    val bottomItems = listOf(
        Triple(BrowseNavItem.Settings, Icons.Filled.Settings, settingsLabel to settingsHint),
    )
    // The expanded rail is wider because it also shows hint text under each icon.
    val railWidth = if (navVisible) 108.dp else 64.dp
    Column(
        modifier =
            modifier
                .width(railWidth)
                .fillMaxHeight()
                .padding(horizontal = 6.dp, vertical = 20.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Column(
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            mainItems.forEachIndexed { index, (item, icon, labels) ->
                val (label, hint) = labels
                // An entry counts as focused only when the rail itself has focus and the index
                // matches, so a leftover focusIndex highlights nothing while focus is elsewhere.
                TvSideNavEntry(
                    icon = icon,
                    contentDescription = label,
                    hint = hint,
                    showHint = navVisible,
                    selected = selected == item,
                    focused = navFocused && focusIndex == index,
                )
            }
        }
        // The weighted spacer takes up all leftover height, which pushes the bottom group down to
        // the rail's lower edge.
        Spacer(Modifier.weight(1f))
        Column(
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            bottomItems.forEachIndexed { index, (item, icon, labels) ->
                val (label, hint) = labels
                // Bottom indices continue after the main list, so Settings gets 5 + 0 = 5 and one
                // range, 0 to 5, covers both groups.
                val navIndex = mainItems.size + index
                TvSideNavEntry(
                    icon = icon,
                    contentDescription = label,
                    hint = hint,
                    showHint = navVisible,
                    selected = selected == item,
                    focused = navFocused && focusIndex == navIndex,
                )
            }
        }
    }
}

@Composable
@Suppress("LongParameterList")
private fun TvSideNavEntry(
    icon: ImageVector,
    contentDescription: String,
    hint: String,
    showHint: Boolean,
    selected: Boolean,
    focused: Boolean,
) {
    // Focus takes priority over selection, so a selected entry that also has focus draws white,
    // not green.
    val tint =
        when {
            focused -> NavIconFocused
            selected -> NavIconSelected
            else -> NavIconIdle
        }
    Column(
        modifier = Modifier.width(96.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(
            imageVector = icon,
            contentDescription = contentDescription,
            modifier = Modifier.size(if (focused) 28.dp else 24.dp),
            tint = tint,
        )
        // Hints are composed only when the rail is expanded; a collapsed rail shows icons alone.
        if (showHint) {
            val style =
                MaterialTheme.typography.labelSmall.copy(
                    fontSize = 9.sp,
                    lineHeight = 11.sp,
                )
            // A focused hint is fully opaque; otherwise it is 72% of the icon's alpha, so a
            // selected green hint drops from 1 to 0.72.
            val hintColor = tint.copy(alpha = if (focused) 1f else tint.alpha * 0.72f)
            // Long hints wrap to at most two lines and then end with an ellipsis.
            Text(
                text = hint,
                modifier = Modifier.padding(horizontal = 2.dp),
                color = hintColor,
                textAlign = TextAlign.Center,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
                style = style,
            )
        }
    }
}
