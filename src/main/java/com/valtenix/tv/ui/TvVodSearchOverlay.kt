/*
 * Shows a full-screen search overlay over VOD content: a text field bound to the caller's query,
 * followed by a list with a category section and a title section. The caller owns the query and
 * the result lists. This composable only flattens the results into rows and tracks which row is
 * highlighted. A boolean list mode decides which side owns D-pad keys. In field mode, the text
 * field's preview handler treats Down as a request to enter the list. In list mode, the focusable
 * outer Box handles Up, Down, Enter and Back until Up at the first row hands focus back to the
 * field. Picking a category or title reports it to the caller and then dismisses.
 */
package com.valtenix.tv.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.zIndex
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.valtenix.shared.model.XtreamCategory
import com.valtenix.shared.model.XtreamVodStream
import com.valtenix.tv.i18n.LocalTvStrings
import com.valtenix.tv.theme.BodleColors

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Slightly translucent version of the deep background, so the overlay dims whatever is drawn
 * beneath it.
 */
private val OverlayBg = BodleColors.bgDeep.copy(alpha = 0.96f)
private val FocusRing = BodleColors.focusRing
private val RowBorder = BodleColors.border

@Composable
fun TvVodSearchOverlay(
    visible: Boolean,
    query: String,
    onQueryChange: (String) -> Unit,
    categoryRows: List<XtreamCategory>,
    titleRows: List<Pair<XtreamVodStream, String>>,
    selectedCategoryId: String?,
    selectedVodId: Int?,
    onDismiss: () -> Unit,
    onSelectCategory: (XtreamCategory) -> Unit,
    onSelectVod: (XtreamVodStream) -> Unit,
) {
    // Returning before any remember call drops all overlay state while hidden, so each showing
    // starts with fresh list mode, selection and focus requesters.
    if (!visible) return
    val str = LocalTvStrings.current
    val focusManager = LocalFocusManager.current
    val scope = rememberCoroutineScope()
    // False while the text field owns keys; true while the result list owns them and a row is
    // highlighted.
    var listMode by remember { mutableStateOf(false) }
    // Position inside selectableIndices, not inside flatRows, so section headers can never be
    // highlighted.
    var selPos by remember { mutableIntStateOf(0) }
    val fieldFr = remember { FocusRequester() }
    val listFocusFr = remember { FocusRequester() }

    // Rows are laid out as header, categories, header, titles. Example: with 2 categories and 3
    // titles, indices 0 and 3 are headers, 1–2 are categories and 4–6 are titles.
    val flatRows = remember(categoryRows, titleRows, str) {
        buildList {
            add(VodSearchRow.Section(str.t("categories")))
            categoryRows.forEach { add(VodSearchRow.Category(it)) }
            add(VodSearchRow.Section(str.t("searchTitles")))
            titleRows.forEach { (s, label) -> add(VodSearchRow.VodTitle(s, label)) }
        }
    }
    // Keeps only the flat indices of rows that can be picked. For the example above this gives [1,
    // 2, 4, 5, 6].
    val selectableIndices = remember(flatRows) {
        flatRows.mapIndexedNotNull { i, row ->
            when (row) {
                is VodSearchRow.Category, is VodSearchRow.VodTitle -> i
                else -> null
            }
        }
    }

    // Runs each time the overlay enters composition. It puts keys back on the field with the first
    // row preselected, then asks for field focus after a short delay. runCatching discards any
    // exception from requestFocus.
    LaunchedEffect(visible) {
        if (!visible) return@LaunchedEffect
        listMode = false
        selPos = 0
        delay(48L)
        runCatching { fieldFr.requestFocus() }
    }
    // Any change to the query or the results moves the highlight back to the first selectable row.
    // It also runs once on first composition.
    LaunchedEffect(query, categoryRows, titleRows) {
        selPos = 0
    }
    // When list mode turns on, or the result count changes while it is on, selPos is clamped into
    // range. Focus is then cleared from the field and given to the outer Box so that its
    // onKeyEvent receives the keys. Nothing happens when there are no selectable rows.
    LaunchedEffect(listMode, selectableIndices.size) {
        if (listMode && selectableIndices.isNotEmpty()) {
            selPos = selPos.coerceIn(0, selectableIndices.lastIndex)
            focusManager.clearFocus(force = true)
            delay(32L)
            runCatching { listFocusFr.requestFocus() }
        }
    }
    // Maps the highlight to a flat row index, or to -1 when nothing is selectable. The value -1
    // matches no row, so no row is drawn as focused. In the example, selPos 2 gives 4, the first
    // title.
    val focusedFlatIndex = selectableIndices.getOrNull(selPos) ?: -1

    // Covers the system back dispatch. The key handlers below also treat Back and Escape as
    // dismiss for the focused element.
    BackHandler { onDismiss() }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .zIndex(4000f)
            .background(OverlayBg)
            .focusRequester(listFocusFr)
            .focusable()
            // Key navigation while the result list owns focus.
            .onKeyEvent { ev ->
                if (ev.type != KeyEventType.KeyDown) return@onKeyEvent false
                // Outside list mode, every key is left unconsumed so the text field and default
                // focus handling get it.
                if (!listMode) return@onKeyEvent false
                when (ev.key) {
                    Key.DirectionUp -> {
                        // Up moves the highlight one row up. At the first row it leaves list mode,
                        // clears focus and, after a short delay, refocuses the text field from a
                        // coroutine.
                        if (selPos > 0) selPos-- else {
                            listMode = false
                            scope.launch {
                                focusManager.clearFocus(force = true)
                                delay(32L)
                                runCatching { fieldFr.requestFocus() }
                            }
                        }
                        true
                    }
                    Key.DirectionDown -> {
                        // Down stops at the last selectable row. In the example, selPos 4 stays 4.
                        // With no rows the key is still consumed.
                        if (selectableIndices.isNotEmpty()) selPos = (selPos + 1).coerceAtMost(selectableIndices.lastIndex)
                        true
                    }
                    Key.DirectionCenter, Key.Enter, Key.NumPadEnter -> {
                        // If selPos is out of range, the key is reported as unhandled instead of
                        // selecting anything.
                        val flat = selectableIndices.getOrNull(selPos) ?: return@onKeyEvent false
                        // Enter takes the same path as a click: report the pick, then dismiss.
                        // Header rows are not in selectableIndices, so the else branch only guards
                        // a stale index.
                        when (val row = flatRows.getOrNull(flat)) {
                            is VodSearchRow.Category -> {
                                onSelectCategory(row.cat)
                                onDismiss()
                            }
                            is VodSearchRow.VodTitle -> {
                                onSelectVod(row.stream)
                                onDismiss()
                            }
                            else -> return@onKeyEvent false
                        }
                        true
                    }
                    Key.Back, Key.Escape -> {
                        onDismiss()
                        true
                    }
                    else -> false
                }
            },
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 40.dp, vertical = 28.dp),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = str.t("search"),
                    modifier = Modifier.weight(1f),
                    color = Color(0xFFF8FAFC),
                    style = MaterialTheme.typography.headlineSmall,
                )
            }
            Spacer(Modifier.height(16.dp))
            // The field's border uses the focus ring colour only while the field owns keys, which
            // shows the user where D-pad input goes.
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(10.dp),
                color = BodleColors.bgElevated,
                border = BorderStroke(
                    1.dp,
                    if (!listMode) FocusRing else RowBorder,
                ),
            ) {
                BasicTextField(
                    value = query,
                    onValueChange = onQueryChange,
                    modifier = Modifier
                        .fillMaxWidth()
                        .focusRequester(fieldFr)
                        .onPreviewKeyEvent { ev ->
                            if (ev.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                            // While the list owns keys, the field passes every event through
                            // untouched.
                            if (listMode) return@onPreviewKeyEvent false
                            when (ev.key) {
                                Key.DirectionDown -> {
                                    // Down enters list mode on the first selectable row only if
                                    // one exists. Otherwise the key stays unconsumed and normal
                                    // focus movement applies.
                                    if (selectableIndices.isNotEmpty()) {
                                        listMode = true
                                        selPos = 0
                                        true
                                    } else {
                                        false
                                    }
                                }
                                Key.Back, Key.Escape -> {
                                    onDismiss()
                                    true
                                }
                                else -> false
                            }
                        },
                    textStyle = MaterialTheme.typography.bodyLarge.copy(color = Color(0xFFE2E8F0)),
                    singleLine = true,
                    cursorBrush = SolidColor(FocusRing),
                    decorationBox = { inner ->
                        Box(modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp)) {
                            // The hint is drawn in the same Box under the editable text and only
                            // while the query is empty.
                            if (query.isEmpty()) {
                                Text(
                                    str.t("search"),
                                    style = MaterialTheme.typography.bodyLarge,
                                    color = Color(0xFF8FA3BC),
                                )
                            }
                            inner()
                        }
                    },
                )
            }
            Spacer(Modifier.height(12.dp))
            LazyColumn(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // Keys must be unique within the list, so category ids and stream ids are assumed
                // distinct within their own lists. Header keys include their index, so two headers
                // never collide even with equal titles.
                itemsIndexed(
                    flatRows,
                    key = { i, row ->
                        when (row) {
                            is VodSearchRow.Section -> "h_${i}_${row.title}"
                            is VodSearchRow.Category -> "c_${row.cat.category_id}"
                            is VodSearchRow.VodTitle -> "v_${row.stream.stream_id}"
                        }
                    },
                ) { index, row ->
                    when (row) {
                        is VodSearchRow.Section -> {
                            Text(
                                text = row.title,
                                style = MaterialTheme.typography.titleSmall,
                                color = BodleColors.accent,
                                modifier = Modifier.padding(vertical = 8.dp),
                            )
                        }
                        is VodSearchRow.Category -> {
                            // Rows are emitted in flatRows order, so the item index is the flat
                            // index that focusedFlatIndex refers to.
                            val flatIdx = index
                            // The keyboard highlight only shows in list mode, which keeps the list
                            // looking unfocused while the user is typing.
                            val focused = listMode && focusedFlatIndex == flatIdx
                            // Marks the caller's current category, but only when no title is
                            // selected. The keyboard highlight takes precedence in both the fill
                            // and the border.
                            val selectedFocus = selectedVodId == null && selectedCategoryId == row.cat.category_id
                            val bg = when {
                                focused -> BodleColors.bgElevated
                                selectedFocus -> BodleColors.focusFill
                                else -> Color.Transparent
                            }
                            val border = when {
                                focused -> FocusRing
                                selectedFocus -> BodleColors.borderSoft
                                else -> RowBorder
                            }
                            Surface(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clickable {
                                        // Touch or pointer selection bypasses list mode and selPos
                                        // entirely, with the same report-then-dismiss order as
                                        // Enter.
                                        onSelectCategory(row.cat)
                                        onDismiss()
                                    },
                                shape = RoundedCornerShape(8.dp),
                                color = bg,
                                border = BorderStroke(1.dp, border),
                            ) {
                                Text(
                                    text = row.cat.category_name,
                                    modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
                                    style = MaterialTheme.typography.bodyMedium,
                                    color = Color(0xFFCED9E0),
                                )
                            }
                        }
                        is VodSearchRow.VodTitle -> {
                            // Same flat-index match as for category rows. Title rows have no
                            // selected-state styling, only the keyboard highlight.
                            val flatIdx = index
                            val focused = listMode && focusedFlatIndex == flatIdx
                            val bg = if (focused) {
                                BodleColors.bgElevated
                            } else {
                                Color.Transparent
                            }
                            val border = if (focused) FocusRing else RowBorder
                            Surface(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clickable {
                                        // Reports the stream and closes the overlay, in the same
                                        // order as the Enter key path.
                                        onSelectVod(row.stream)
                                        onDismiss()
                                    },
                                shape = RoundedCornerShape(8.dp),
                                color = bg,
                                border = BorderStroke(1.dp, border),
                            ) {
                                // Displays the row's dateStr, or an empty string when it is null,
                                // limited to two lines with an ellipsis.
                                Text(
                                    text = row.dateStr.orEmpty(),
                                    modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
                                    style = MaterialTheme.typography.bodySmall,
                                    maxLines = 2,
                                    overflow = TextOverflow.Ellipsis,
                                    color = Color(0xFFC9CED6),
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}
