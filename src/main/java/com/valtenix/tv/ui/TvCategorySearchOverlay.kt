/*
 * A full-screen overlay for searching categories and picking one with a TV remote. It works in two
 * modes kept in listNavHot. In field mode the text field has focus and edits the query through
 * onQueryChange. In list mode focus sits on the outer Box, whose key handler moves a highlight
 * index over rows, so the highlight is an index rather than focus. Pressing Down in the field
 * enters list mode, Up on the first row goes back, and Enter selects the highlighted row and
 * dismisses. Each row is drawn by TvRailStyleSelectionSurface, which picks its colours from the
 * hot and selected flags.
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
import androidx.compose.foundation.lazy.rememberLazyListState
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
import androidx.compose.ui.unit.dp
import com.valtenix.shared.model.XtreamCategory
import com.valtenix.tv.i18n.LocalTvStrings
import com.valtenix.tv.theme.BodleColors
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The deep background at 96% opacity, so the screen underneath stays faintly visible.
 */
private val OverlayBg = BodleColors.bgDeep.copy(alpha = 0.96f)
private val FocusRing = BodleColors.focusRing
private val RowBorder = BodleColors.border

/** Muted text of the TV screens, e.g. a field's placeholder. */
internal val TvTextMuted = BodleColors.textMuted

/**
 * Category search overlay with an input field and a list.
 * List: ↑ on the first row → back to the input field.
 */
@Composable
fun TvCategorySearchOverlay(
    visible: Boolean,
    query: String,
    onQueryChange: (String) -> Unit,
    rows: List<XtreamCategory>,
    selectedCategoryId: String?,
    onDismiss: () -> Unit,
    onSelectCategory: (XtreamCategory) -> Unit,
) {
    // While hidden, nothing below is composed, including the effects and the BackHandler.
    if (!visible) return
    val strings = LocalTvStrings.current
    val focusManager = LocalFocusManager.current
    val scope = rememberCoroutineScope()
    // Opens on the input field; ↓ moves to the list.
    var listNavHot by remember { mutableStateOf(false) }
    // This is the index into rows of the highlighted row, and it only matters while listNavHot is
    // true.
    var listFocusIndex by remember { mutableIntStateOf(0) }
    val fieldRequester = remember { FocusRequester() }
    // This requester is attached to the outer Box, which takes focus in list mode so its
    // onKeyEvent receives the remote keys.
    val overlayListHead = remember { FocusRequester() }

    LaunchedEffect(visible) {
        if (!visible) return@LaunchedEffect
        listNavHot = false
        listFocusIndex = 0
        // The short delay gives the field time to attach its requester before focus is asked for;
        // runCatching absorbs a failed request so the overlay still opens.
        delay(48L)
        runCatching { fieldRequester.requestFocus() }
    }

    // This reruns whenever list mode toggles or the row count changes. For example, if the index
    // is 7 and filtering leaves 3 rows, it is clamped to 2.
    LaunchedEffect(listNavHot, rows.size) {
        if (!listNavHot || rows.isEmpty()) return@LaunchedEffect
        listFocusIndex = listFocusIndex.coerceIn(0, rows.lastIndex)
        // Focus is forced off the text field first, then handed to the Box after 32 ms, so keys
        // stop going to the field.
        focusManager.clearFocus(force = true)
        delay(32L)
        runCatching { overlayListHead.requestFocus() }
    }

    // The highlighted row is kept in view, since the rows themselves never take focus.
    val listState = rememberLazyListState()
    LaunchedEffect(listNavHot, listFocusIndex) {
        // The highlight moves without focus, so nothing else scrolls the list; this passes each
        // new index to keepRowInView on the list state.
        if (listNavHot) listState.keepRowInView(listFocusIndex)
    }

    // The system back action dismisses the overlay in either mode.
    BackHandler { onDismiss() }

    Box(
        modifier =
            Modifier
                .fillMaxSize()
                .zIndex(4000f)
                .background(OverlayBg)
                .focusRequester(overlayListHead)
                .focusable()
                .onKeyEvent { ev ->
                    if (ev.type != KeyEventType.KeyDown || !listNavHot) return@onKeyEvent false
                    // This runs only for KeyDown in list mode; in field mode the function returns
                    // false so the key goes on normally.
                    when (ev.key) {
                        Key.DirectionUp -> {
                            if (listFocusIndex > 0) {
                                listFocusIndex -= 1
                            } else {
                                // Up on the first row leaves list mode and returns focus to the
                                // field, using the same clear, wait, request order as entering the
                                // list.
                                listNavHot = false
                                scope.launch {
                                    focusManager.clearFocus(force = true)
                                    delay(32L)
                                    runCatching { fieldRequester.requestFocus() }
                                }
                            }
                            true
                        }
                        Key.DirectionDown -> {
                            if (rows.isNotEmpty()) {
                                // Down stops at the last row: with 5 rows, index 4 stays at 4. The
                                // key is consumed even when there are no rows.
                                listFocusIndex = (listFocusIndex + 1).coerceAtMost(rows.lastIndex)
                            }
                            true
                        }
                        Key.Enter, Key.NumPadEnter, Key.DirectionCenter -> {
                            // On an empty list getOrNull yields null, so nothing is selected, but
                            // the overlay still dismisses.
                            rows.getOrNull(listFocusIndex)?.let(onSelectCategory)
                            onDismiss()
                            true
                        }
                        Key.Back, Key.Escape -> {
                            onDismiss()
                            true
                        }
                        else -> false
                    }
                },
        contentAlignment = Alignment.TopStart,
    ) {
        Column(
            modifier =
                Modifier
                    .fillMaxSize()
                    .padding(horizontal = 40.dp, vertical = 28.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                Text(
                    text = strings.t("search"),
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.headlineSmall,
                    color = Color(0xFFF8FAFC),
                )
            }
            Spacer(modifier = Modifier.height(16.dp))
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(10.dp),
                color = BodleColors.bgElevated,
                border =
                    BorderStroke(
                        1.dp,
                        if (!listNavHot) FocusRing else RowBorder,
                    ),
            ) {
                BasicTextField(
                    value = query,
                    onValueChange = onQueryChange,
                    modifier =
                        Modifier
                            .fillMaxWidth()
                            .focusRequester(fieldRequester)
                            .onPreviewKeyEvent { ev ->
                                if (ev.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                                // A preview handler sees the key before the text field does. Down
                                // with at least one row resets the highlight to row 0 and turns on
                                // list mode; the effect on listNavHot then moves focus to the Box.
                                if (!listNavHot && rows.isNotEmpty() && ev.key == Key.DirectionDown) {
                                    listFocusIndex = 0
                                    listNavHot = true
                                    true
                                } else {
                                    when (ev.key) {
                                        Key.Back, Key.Escape -> {
                                            onDismiss()
                                            true
                                        }
                                        // Down is consumed even when it cannot enter the list,
                                        // which keeps focus from moving out of the field.
                                        Key.DirectionDown -> true
                                        else -> false
                                    }
                                }
                            },
                    singleLine = true,
                    textStyle =
                        MaterialTheme.typography.bodyLarge.copy(
                            color = Color(0xFFE2E8F0),
                        ),
                    cursorBrush = SolidColor(FocusRing),
                    decorationBox = { inner ->
                        Box(Modifier.fillMaxWidth().padding(start = 12.dp, end = 12.dp, top = 14.dp, bottom = 14.dp)) {
                            // The placeholder is drawn under the input only while the query is
                            // empty.
                            if (query.isEmpty()) {
                                Text(
                                    strings.t("search"),
                                    color = TvTextMuted,
                                    style = MaterialTheme.typography.bodyLarge,
                                )
                            }
                            inner()
                        }
                    },
                )
            }
            Spacer(modifier = Modifier.height(14.dp))
            Text(
                strings.t("categories"),
                style = MaterialTheme.typography.labelLarge,
                color = Color(0xFF94A3B8),
            )
            Spacer(modifier = Modifier.height(8.dp))
            LazyColumn(
                modifier = Modifier.weight(1f).fillMaxWidth(),
                state = listState,
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // Items are keyed by category_id so each row keeps its identity as filtering
                // changes the list; two rows with the same id would break the LazyColumn, which
                // requires unique keys.
                itemsIndexed(
                    items = rows,
                    key = { _, c -> c.category_id },
                ) { idx, cat ->
                    val selected = cat.category_id == selectedCategoryId
                    TvRailStyleSelectionSurface(
                        label = cat.category_name,
                        selected = selected,
                        paletteHot = listNavHot && listFocusIndex == idx,
                        modifier = Modifier.fillMaxWidth(),
                        onClick = {
                            onSelectCategory(cat)
                            onDismiss()
                        },
                    )
                }
            }
        }
    }
}

/** A list row styled like the side rail: hot (under the remote) takes the ring, selected a tint. */
@Composable
internal fun TvRailStyleSelectionSurface(
    label: String,
    selected: Boolean,
    paletteHot: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // The hot state wins over selected, so a row that is both gets the elevated fill and the focus
    // ring rather than the selection tint.
    Surface(
        modifier = modifier.clickable(onClick = onClick),
        shape = RoundedCornerShape(8.dp),
        color = when {
            paletteHot -> BodleColors.bgElevated
            selected -> BodleColors.focusFill
            else -> Color.Transparent
        },
        border = BorderStroke(
            1.dp,
            when {
                paletteHot -> FocusRing
                selected -> BodleColors.borderSoft
                else -> RowBorder
            },
        ),
    ) {
        Text(
            text = label,
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
            style = MaterialTheme.typography.bodyMedium,
            color = if (paletteHot || selected) BodleColors.textBright else BodleColors.textSecondary,
        )
    }
}
