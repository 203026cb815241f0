/*
 * Compose pieces for a TV browse screen where focus is passed in as plain state instead of coming
 * from Compose focus. Callers say which row and column are focused, and the components only draw
 * the highlight and scroll to it. TvContentRow lays out a titled horizontal list of TvPosterCard
 * items built from (poster URL, title) pairs and scrolls the focused card into view. TvMediaHero
 * draws a backdrop banner with a poster, text and optional Play/Resume buttons. It can also split
 * into a left block and a right plot panel.
 */
package com.valtenix.tv.ui.browse

import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.valtenix.tv.theme.BodleColors

/**
 * Shared accent used for the focused card border, the focused row title and the hero's Play
 * button.
 */
internal val TvBrowseFocusRing = BodleColors.focusRing
/**
 * Surface colour at 0.82 alpha, so whatever sits behind a panel using it stays partly visible.
 */
internal val TvBrowsePanelBg = BodleColors.bgSurface.copy(alpha = 0.82f)

/**
 * Fixed-size card whose only focus cue is its border, 2.5dp in the focus colour or 1dp in the
 * normal border colour. The default 118x177 keeps a 2:3 poster ratio.
 */
@Composable
internal fun TvPosterCard(
    title: String,
    imageUrl: String,
    focused: Boolean,
    modifier: Modifier = Modifier,
    width: Dp = 118.dp,
    height: Dp = 177.dp,
) {
    val shape = RoundedCornerShape(10.dp)
    Surface(
        modifier = modifier
            .width(width)
            .height(height),
        shape = shape,
        color = BodleColors.bgCard,
        border = BorderStroke(
            width = if (focused) 2.5.dp else 1.dp,
            color = if (focused) TvBrowseFocusRing else BodleColors.border,
        ),
    ) {
        Box(Modifier.fillMaxSize()) {
            // A blank URL skips the image request, so the card shows only its bgCard fill with the
            // title overlay.
            if (imageUrl.isNotBlank()) {
                AsyncImage(
                    model = imageUrl,
                    contentDescription = title,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
            }
            // Bottom scrim running from transparent to mostly opaque black (alpha 0xE6, about
            // 90%), so white title text stays readable over any poster.
            Box(
                Modifier
                    .fillMaxWidth()
                    .align(Alignment.BottomCenter)
                    .background(
                        Brush.verticalGradient(
                            listOf(Color.Transparent, Color(0xE6000000)),
                        ),
                    )
                    .padding(horizontal = 6.dp, vertical = 8.dp),
            ) {
                // Two lines at most, with an ellipsis. The hero passes an empty title, so only the
                // scrim shows there.
                Text(
                    text = title,
                    color = Color.White,
                    style = MaterialTheme.typography.labelSmall,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}

/**
 * Each item's first value is the poster URL and its second is the card title. focusedCol only
 * matters while focusedRow is true, and a column outside the list highlights no card.
 */
@Composable
internal fun TvContentRow(
    title: String,
    items: List<Pair<String, String>>,
    focusedRow: Boolean,
    focusedCol: Int,
    rowIndex: Int,
    modifier: Modifier = Modifier,
) {
    val listState = rememberLazyListState()
    // Restarts whenever this row gains or loses focus or the focused column changes, so moving
    // focus within a row animates the list along with it.
    LaunchedEffect(focusedRow, focusedCol, rowIndex) {
        // The empty check is required because lastIndex is -1 then, and coerceIn(0, -1) throws.
        // Example: with 5 items and focusedCol 9, the list scrolls to index 4, but no card is
        // highlighted since 9 matches no index.
        if (focusedRow && items.isNotEmpty()) {
            listState.animateScrollToItem(focusedCol.coerceIn(0, items.lastIndex))
        }
    }

    Column(modifier.padding(vertical = 6.dp)) {
        Text(
            text = title,
            modifier = Modifier.padding(horizontal = 20.dp, vertical = 4.dp),
            color = if (focusedRow) TvBrowseFocusRing else BodleColors.textSecondary,
            style = MaterialTheme.typography.titleSmall,
        )
        LazyRow(
            state = listState,
            contentPadding = PaddingValues(horizontal = 20.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The key joins row index, position and poster URL. Because the position is included,
            // keys stay distinct even when two items share a URL.
            itemsIndexed(
                items,
                key = { itemIndex, _ -> "$rowIndex-$itemIndex-${items[itemIndex].first}" },
            ) { itemIndex, (poster, cardTitle) ->
                TvPosterCard(
                    title = cardTitle,
                    imageUrl = poster,
                    focused = focusedRow && itemIndex == focusedCol,
                    modifier = Modifier.padding(vertical = 4.dp),
                )
            }
        }
    }
}

/**
 * Banner sized to 40% of the incoming max height. With showRightInfo false, the text and buttons
 * span the full width. With it true, the width splits 42/58 between the poster/title block and a
 * plot column, and no buttons are shown.
 */
@Composable
internal fun TvMediaHero(
    title: String,
    subtitle: String,
    backdropUrl: String,
    posterUrl: String,
    modifier: Modifier = Modifier,
    playLabel: String? = null,
    resumeLabel: String? = null,
    onPlay: (() -> Unit)? = null,
    onResume: (() -> Unit)? = null,
    infoDescription: String? = null,
    showRightInfo: Boolean = false,
) {
    Box(
        modifier
            .fillMaxWidth()
            .fillMaxHeight(0.4f)
            .clip(RoundedCornerShape(topStart = 0.dp, topEnd = 0.dp, bottomEnd = 16.dp, bottomStart = 16.dp)),
    ) {
        // The backdrop falls back to the poster URL. If both are blank, a plain bgCard box fills
        // the banner instead.
        val bg = backdropUrl.ifBlank { posterUrl }
        if (bg.isNotBlank()) {
            AsyncImage(
                model = bg,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        } else {
            Box(Modifier.fillMaxSize().background(BodleColors.bgCard))
        }
        // Left-side darkening for the text area. startX and endX are in pixels, not dp, so the
        // faded width changes with screen density.
        Box(
            Modifier
                .fillMaxSize()
                .background(
                    Brush.horizontalGradient(
                        colors = listOf(
                            Color(0xE8101218),
                            Color(0x90101218),
                            Color.Transparent,
                        ),
                        startX = 0f,
                        endX = 600f,
                    ),
                ),
        )
        // Darkens the right 58% more and more toward the edge, matching the width of the plot
        // column below so the plot text sits on a dark background.
        if (showRightInfo) {
            Box(
                Modifier
                    .fillMaxHeight()
                    .fillMaxWidth(0.58f)
                    .align(Alignment.CenterEnd)
                    .background(
                        Brush.horizontalGradient(
                            0.0f to Color.Transparent,
                            0.35f to Color(0x55101218),
                            0.65f to Color(0xCC101218),
                            1.0f to Color(0xF0101218),
                        ),
                    ),
            )
        }
        Row(
            Modifier
                .fillMaxSize()
                .padding(horizontal = 20.dp, vertical = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The weight splits the outer row 0.42 to 0.58 with the plot column. Without the right
            // panel, this block takes the whole row.
            Row(
                horizontalArrangement = Arrangement.spacedBy(14.dp),
                verticalAlignment = Alignment.Bottom,
                modifier = Modifier.weight(if (showRightInfo) 0.42f else 1f),
            ) {
                // The poster shrinks to 72x108 in the split layout and is 90x135 otherwise, both
                // 2:3. It is skipped entirely when posterUrl is blank.
                if (posterUrl.isNotBlank()) {
                    TvPosterCard(
                        title = "",
                        imageUrl = posterUrl,
                        focused = false,
                        width = if (showRightInfo) 72.dp else 90.dp,
                        height = if (showRightInfo) 108.dp else 135.dp,
                    )
                }
                // fill = false lets the text column take only the width its content needs, up to
                // what the poster leaves.
                Column(
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                    modifier = Modifier.weight(1f, fill = false),
                ) {
                    Text(
                        text = title,
                        color = Color.White,
                        style = MaterialTheme.typography.headlineSmall,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                    if (subtitle.isNotBlank()) {
                        Text(
                            text = subtitle,
                            color = Color(0xFFCBD5E1),
                            style = MaterialTheme.typography.bodyMedium,
                            maxLines = 2,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                    // Buttons appear only in the full-width layout and only when at least one
                    // callback is given. Each button is drawn only if its own callback is
                    // non-null.
                    if (!showRightInfo && (onPlay != null || onResume != null)) {
                        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                            if (onPlay != null) {
                                Button(
                                    onClick = onPlay,
                                    colors = ButtonDefaults.buttonColors(containerColor = TvBrowseFocusRing),
                                    modifier = Modifier.focusable(enabled = false),
                                ) { Text(playLabel.orEmpty().ifBlank { "Play" }) }
                            }
                            if (onResume != null) {
                                Button(
                                    onClick = onResume,
                                    modifier = Modifier.focusable(enabled = false),
                                ) { Text(resumeLabel.orEmpty().ifBlank { "Resume" }) }
                            }
                        }
                    }
                }
            }
            if (showRightInfo) {
                Column(
                    modifier = Modifier
                        .weight(0.58f)
                        .fillMaxHeight()
                        .padding(start = 8.dp, top = 8.dp, end = 4.dp, bottom = 8.dp),
                    verticalArrangement = Arrangement.Center,
                ) {
                    // A null or blank description leaves the column empty, but it still holds its
                    // 58% of the width, so the title block does not widen.
                    val plot = infoDescription?.takeIf { it.isNotBlank() }
                    if (plot != null) {
                        Text(
                            text = plot,
                            color = Color.White,
                            style = MaterialTheme.typography.bodySmall,
                            maxLines = 8,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                }
            }
        }
    }
}
