/*
 * Draws the live-TV browse overlay as a row of side-by-side columns over a left-heavy dark
 * gradient: portals, channel groups, the channels of the chosen group and, while the archive is
 * open, archive dates and their programs. All selection, focus and scroll state lives on the
 * TvLiveScreenController; the composables read indices such as catFocusIdx, chIdx, tsDateIdx and
 * tsProgIdx to mark rows, and row clicks write those same fields back. The portals and groups
 * columns expand only when the controller's mainCol points at them and otherwise shrink to a bar
 * naming the current choice, while the channel column is always drawn. Each channel row resolves
 * its current EPG entry through LiveBrowseChannelItem before handing it to WebOsChannelRow.
 */
package com.valtenix.tv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LocalMinimumInteractiveComponentSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.valtenix.common.ui.formatArchiveDayHeading
import com.valtenix.common.ui.formatShortEpgLine
import com.valtenix.common.ui.pickShortEpgListing
import com.valtenix.shared.model.PortalAccount
import com.valtenix.shared.model.XtreamEpgListing
import com.valtenix.shared.model.XtreamLiveStream
import com.valtenix.tv.i18n.TvStrings

/**
 * Emits nothing unless the overlay is visible, then shows a loading splash, an error message or
 * the column row, in that order of priority. filtered is the channel list of the current group and
 * chIdx indexes into it; counts maps a category id to its channel count, and tsProgramsForDay
 * holds the programs of the archive date picked in the dates column.
 */
@Composable
fun TvLiveBrowsePanel(
    c: TvLiveScreenController,
    actions: TvLiveScreenActions,
    str: TvStrings,
    listUi: LiveListUiColors,
    portals: List<PortalAccount>,
    activePortalId: String?,
    activePortalTitle: String,
    showPortals: Boolean,
    onSelectPortal: (String) -> Unit,
    favoriteIds: Set<Int>,
    filtered: List<XtreamLiveStream>,
    counts: Map<String, Int>,
    catName: String,
    tsProgramsForDay: List<XtreamEpgListing>,
    channelColW: Dp,
    timeshiftDatesColW: Dp,
    loadingProgress: Float = 1f,
) {
    // Hiding the overlay drops the whole tree, but the lazy list states are held by the
    // controller, so scroll positions survive until it is shown again.
    if (!c.overlayVisible) return
    Column(modifier = Modifier.fillMaxSize()) {
        Box(modifier = Modifier.weight(1f).fillMaxWidth()) {
            // The gradient runs from 70% opaque at the left edge to transparent at the right, so
            // the columns get a dark backing while the right side stays clear.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(
                        Brush.horizontalGradient(
                            0f to Color(0xFF070B10).copy(alpha = 0.70f),
                            0.42f to Color(0xFF070B10).copy(alpha = 0.32f),
                            0.78f to Color(0xFF070B10).copy(alpha = 0.08f),
                            1f to Color.Transparent,
                        ),
                    ),
            )
            // Loading is checked before the error, so a stale error stays hidden while a new
            // catalog load is running.
            when {
                // The progress is clamped so the splash always shows some progress: 0 becomes 0.04
                // and 1.5 becomes 1.
                c.catalogLoading -> StartupSplashScreen(loadingProgress.coerceIn(0.04f, 1f), Modifier.fillMaxSize())
                c.catalogError != null -> {
                    Box(modifier = Modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.Center) {
                        Text(text = c.catalogError!!, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyLarge.compactList())
                    }
                }
                else -> {
                    Row(modifier = Modifier.fillMaxHeight(), horizontalArrangement = Arrangement.Start) {
                        if (showPortals) {
                            // Only this branch shows the full portal list; any other main column
                            // gets the collapsed bar with the active portal's title.
                            if (c.mainCol == MainCol.Portals) {
                                Column(modifier = Modifier.width(CountriesColumnWidth).fillMaxHeight().clip(RoundedCornerShape(14.dp))
                                    .background(Brush.verticalGradient(listOf(listUi.panelCatsBg.copy(alpha = 0.95f), listUi.panelCatsBg.copy(alpha = 0.78f))))
                                    .border(1.dp, listUi.listPanelBorder, RoundedCornerShape(14.dp))
                                    .padding(bottom = 2.dp)) {
                                    Text(str.t("livePortals"), modifier = Modifier.fillMaxWidth().padding(CatColPadH, CatColPadV), color = if (listUi.lightListRows) Color(0xFF1C1C1E) else MaterialTheme.colorScheme.onSurface, style = liveListColumnHeaderStyle(MaterialTheme.typography))
                                    Box(modifier = Modifier.fillMaxWidth().height(1.dp).background(listUi.rowBorder))
                                    LazyColumn(modifier = Modifier.weight(1f).fillMaxWidth().padding(horizontal = 6.dp, vertical = CatColPadV), state = c.portalListState, verticalArrangement = Arrangement.spacedBy(4.dp)) {
                                        // Rows are keyed by portal id, while the focus highlight
                                        // compares the list index with portalFocusIdx and the
                                        // selected mark compares the id with activePortalId.
                                        itemsIndexed(portals, key = { _, portal -> portal.id }) { i, p ->
                                            PortalRow(p, p.id == activePortalId, onSelectPortal, i == c.portalFocusIdx)
                                        }
                                    }
                                }
                            } else {
                                CollapsedGroupBar(activePortalTitle)
                            }
                        }
                        if (c.mainCol == MainCol.Cats) {
                            Column(modifier = Modifier.width(CountriesColumnWidth).fillMaxHeight().clip(RoundedCornerShape(14.dp))
                                .background(Brush.verticalGradient(listOf(listUi.panelCatsBg.copy(alpha = 0.95f), listUi.panelCatsBg.copy(alpha = 0.78f))))
                                .border(1.dp, listUi.listPanelBorder, RoundedCornerShape(14.dp))
                                .padding(bottom = 2.dp)) {
                                Text(str.t("countries"), modifier = Modifier.fillMaxWidth().padding(CatColPadH, CatColPadV), color = if (listUi.lightListRows) Color(0xFF1C1C1E) else MaterialTheme.colorScheme.onSurface, style = liveListColumnHeaderStyle(MaterialTheme.typography))
                                Box(modifier = Modifier.fillMaxWidth().height(1.dp).background(listUi.rowBorder))
                                // Setting the minimum interactive size to Unspecified lets
                                // material3 components inside the group rows size below the
                                // default minimum interactive size, keeping the rows compact.
                                CompositionLocalProvider(LocalMinimumInteractiveComponentSize provides Dp.Unspecified) {
                                    LazyColumn(modifier = Modifier.weight(1f).fillMaxWidth().padding(horizontal = 6.dp, vertical = CatColPadV), state = c.catListState, verticalArrangement = Arrangement.spacedBy(4.dp)) {
                                        // Rows 0 and 1 are Favorites and All, then the categories from
                                        // row 2, the focus order of the key handler.
                                        val pickGroup: (Int, String?) -> Unit = { row, group ->
                                            c.catFocusIdx = row
                                            c.selectedCategory = group
                                            c.mainCol = MainCol.Cats
                                            actions.persistLiveGroupSelection(group)
                                        }
                                        // The Favorites row counts the favorite ids themselves,
                                        // not the favorites present in the current channel list.
                                        item {
                                            CategoryRow(
                                                label = str.t("favorites"),
                                                selected = c.selectedCategory == FAVORITES_GROUP_ID,
                                                colFocused = c.catFocusIdx == 0,
                                                isFirst = true,
                                                count = favoriteIds.size,
                                                onClick = { pickGroup(0, FAVORITES_GROUP_ID) },
                                            )
                                        }
                                        // A null selectedCategory means All, so this row is
                                        // selected whenever no group has been chosen.
                                        item {
                                            CategoryRow(
                                                label = str.t("liveAllGroups"),
                                                selected = c.selectedCategory == null,
                                                colFocused = c.catFocusIdx == 1,
                                                count = c.allChannels.size,
                                                onClick = { pickGroup(1, null) },
                                            )
                                        }
                                        // Category i sits at focus row i + 2, so the first
                                        // category (i = 0) is row 2 and is compared with
                                        // catFocusIdx as such.
                                        itemsIndexed(c.categories, key = { _, cat -> cat.category_id }) { i, cat ->
                                            CategoryRow(
                                                label = cat.category_name,
                                                selected = c.selectedCategory == cat.category_id,
                                                colFocused = c.catFocusIdx == i + 2,
                                                count = counts[cat.category_id],
                                                onClick = { pickGroup(i + 2, cat.category_id) },
                                            )
                                        }
                                    }
                                }
                            }
                        } else {
                            // With another column in focus the groups column shrinks to a bar
                            // showing the current group name.
                            CollapsedGroupBar("${str.t("liveGroup")}: $catName")
                        }
                        // The channel column is always drawn, with a width chosen by the caller,
                        // so the list keeps its place whichever column has focus.
                        Column(modifier = Modifier.width(channelColW).fillMaxHeight().clip(RoundedCornerShape(14.dp))
                            .background(Brush.verticalGradient(listOf(listUi.panelListBg.copy(alpha = 0.95f), listUi.panelListBg.copy(alpha = 0.78f))))
                            .border(1.dp, listUi.listPanelBorder, RoundedCornerShape(14.dp))) {
                            Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = ListRowPadV)) {
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    // The header reads the group name, an em dash and the number
                                    // of channels in the current list.
                                    Text(text = "$catName \u2014 ${filtered.size}", modifier = Modifier.weight(1f), color = if (listUi.lightListRows) Color(0xFF3A3A3C) else MaterialTheme.colorScheme.onSurfaceVariant, style = liveListColumnHeaderStyle(MaterialTheme.typography))
                                    // getOrNull yields null when chIdx is past the end of
                                    // filtered, for example after the list shrinks, which just
                                    // hides the archive hint.
                                    val sel = filtered.getOrNull(c.chIdx)
                                    if (sel != null && hasTimeshift(sel)) {
                                        Text(str.t("liveArchivePressRight"), color = Color(if (listUi.lightListRows) 0xFF636366 else 0xFF94A3B8), style = MaterialTheme.typography.labelSmall.compactList())
                                    }
                                }
                            }
                            Box(modifier = Modifier.fillMaxWidth().height(1.dp).background(listUi.rowBorder))
                            // Only highlight a channel row while the channel column has focus.
                            val focusedChIdx by remember { derivedStateOf { if (c.mainCol == MainCol.Ch) c.chIdx else -1 } }
                            LazyColumn(modifier = Modifier.weight(1f).fillMaxWidth().padding(horizontal = 6.dp, vertical = ListRowPadV), state = c.chListState, verticalArrangement = Arrangement.spacedBy(0.dp)) {
                                // Keying by stream_id lets row state follow its channel when the
                                // filter changes the list.
                                itemsIndexed(filtered, key = { _, ch -> ch.stream_id }) { index, ch ->
                                    LiveBrowseChannelItem(c, actions, ch, index, focusedChIdx, favoriteIds)
                                }
                            }
                        }
                        // The archive columns appear only while tsOpen is set, each framed by
                        // faint 1 dp dividers.
                        if (c.tsOpen) {
                            Box(modifier = Modifier.width(1.dp).fillMaxHeight().background(Color.White.copy(alpha = 0.08f)))
                            // The empty flag is only true once loading has finished without an
                            // error, so the empty message does not show during a fetch or next to
                            // an error.
                            TimeshiftColumn(str.t("liveArchiveDates"), c.tsLoading, c.tsError, str.t("liveArchiveEmpty"), !c.tsLoading && c.tsError == null && c.tsDates.isEmpty(), Modifier.width(timeshiftDatesColW), c.tsDatesListState) {
                                // The date value itself is the key, so each date may occur only
                                // once in tsDates.
                                itemsIndexed(c.tsDates, key = { _, d -> d }) { i, d ->
                                    CategoryRow(
                                        label = formatArchiveDayHeading(d),
                                        selected = i == c.tsDateIdx,
                                        colFocused = c.tsCol == TsCol.Dates && i == c.tsDateIdx,
                                        isFirst = i == 0,
                                        onClick = { c.tsDateIdx = i; c.tsCol = TsCol.Dates },
                                    )
                                }
                            }
                            Box(modifier = Modifier.width(1.dp).fillMaxHeight().background(Color.White.copy(alpha = 0.08f)))
                            // The programs column has no loading or error state of its own and
                            // reuses the channel column width.
                            TimeshiftColumn(str.t("liveArchivePrograms"), false, null, str.t("liveArchiveNoPrograms"), tsProgramsForDay.isEmpty(), Modifier.width(channelColW), c.tsProgListState) {
                                // The key joins the archive channel id (0 when none), the row
                                // index, start and stop times and the title hash; the index alone
                                // keeps keys distinct within one list, and the channel id changes
                                // keys when the archive switches channels.
                                itemsIndexed(tsProgramsForDay, key = { idx, p -> "${c.tsChannel?.stream_id ?: 0}_${idx}_${p.start_timestamp}_${p.stop_timestamp}_${p.title.hashCode()}" }) { i, p ->
                                    CategoryRow(
                                        label = formatShortEpgLine(p),
                                        selected = i == c.tsProgIdx,
                                        colFocused = c.tsCol == TsCol.Progs && i == c.tsProgIdx,
                                        isFirst = i == 0,
                                        onClick = { c.tsProgIdx = i; c.tsCol = TsCol.Progs },
                                    )
                                }
                            }
                            Box(modifier = Modifier.width(1.dp).fillMaxHeight().background(Color.White.copy(alpha = 0.08f)))
                        }
                    }
                }
            }
        }
    }
}

/**
 * Builds one channel row: picks its current EPG listing, works out selection, archive and favorite
 * flags, and builds the click handler that moves focus to this channel.
 */
@Composable
private fun LiveBrowseChannelItem(c: TvLiveScreenController, actions: TvLiveScreenActions, channel: XtreamLiveStream, index: Int, focusedChIdx: Int, favoriteIds: Set<Int>) {
    val isFocused = index == focusedChIdx
    // A null entry means no EPG has been loaded for this channel, which WebOsChannelRow receives
    // as the listings != null flag.
    val listings = c.epgListingsByChannel[channel.stream_id]
    // Unfocused rows use a minute-rounded time so they recompose once a minute, not on every
    // clock tick.
    val staticNow by remember(c) { derivedStateOf { c.nowMs / 60000L * 60000L } }
    // Only the focused row follows the live clock, so only it refreshes on each tick.
    val refNow = if (isFocused) c.nowMs else staticNow
    // The listing is picked with the time in seconds and recomputed only when the listings or the
    // reference time change.
    val nowProg = remember(listings, refNow) { pickShortEpgListing(listings ?: emptyList(), refNow / 1000) }
    val sel = c.selectedChannel?.stream_id == channel.stream_id
    val hasTs = hasTimeshift(channel)
    val fav = favoriteIds.contains(channel.stream_id)
    // zone is true for every row while the channel column has focus, not just for the focused row.
    val zone = focusedChIdx >= 0
    // The handler is remembered per controller, index, actions and channel so each row keeps the
    // same lambda across recompositions; it sets chIdx and focuses the channel column before
    // calling selectChannelOrToggle.
    val onC = remember(c, index, actions, channel) { { c.chIdx = index; c.mainCol = MainCol.Ch; actions.selectChannelOrToggle(channel) } }
    WebOsChannelRow(channel, nowProg, listings != null, sel, refNow, hasTs, fav, zone, isFocused, 0, onC)
}
