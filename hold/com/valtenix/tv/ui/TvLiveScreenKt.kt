package com.valtenix.tv.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.offset
import androidx.compose.material3.Text
import androidx.compose.material3.Typography
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.TextUnitType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.roundToInt

/** Caption text with a black outline drawn from offset copies behind the coloured text. */
@Composable
fun OutlinedTvCaptionText(
    text: String,
    style: TextStyle,
    color: Color,
    modifier: Modifier = Modifier,
    maxLines: Int = Int.MAX_VALUE,
    overflow: TextOverflow = TextOverflow.Ellipsis,
    textAlign: TextAlign? = null,
) {
    val density = LocalDensity.current
    // Outline stroke width in pixels.
    val strokePx = with(density) { (2.dp / 3f).toPx() }
    // A null alignment resolves to Start so the outline copies and the front text always share one
    // alignment.
    val align = textAlign ?: TextAlign.Start

    Box(
        modifier = modifier,
        contentAlignment = Alignment.TopStart,
    ) {
        // Eight black copies, one per neighbouring direction, are drawn first so the coloured text
        // composed after them sits on top; with 2.dp / 3 at density 3 each copy shifts by about 2
        // px.
        CaptionOutlineOffsets.forEach { (sx, sy) ->
            val offset: Density.() -> IntOffset =
                remember(strokePx, sx, sy) {
                    {
                        // Pixels are rounded per axis, so a diagonal copy moves the same whole
                        // number of pixels both ways instead of drifting by subpixels.
                        IntOffset(
                            sx.times(strokePx).roundToInt(),
                            sy.times(strokePx).roundToInt(),
                        )
                    }
                }
            // The copies take the same style, alignment, line limit and overflow as the front text
            // so their wrapping and ellipsis match it exactly.
            Text(
                text = text,
                modifier = Modifier.offset(offset),
                color = Color.Black,
                textAlign = align,
                overflow = overflow,
                maxLines = maxLines,
                style = style,
            )
        }
        Text(
            text = text,
            modifier = Modifier,
            color = color,
            textAlign = align,
            overflow = overflow,
            maxLines = maxLines,
            style = style,
        )
    }
}

/** Compact live list typography (half of Material scale). */
fun TextStyle.compactList(): TextStyle =
    copy(
        fontSize = fontSize * 0.5f,
        lineHeight = if (lineHeight != TextUnit.Unspecified) lineHeight * 0.5f else TextUnit.Unspecified,
    )

/**
 * Focus enlarges text by 14% by default; an unspecified line height stays unspecified rather than
 * being multiplied.
 */
fun TextStyle.boostIf(focused: Boolean, factor: Float = 1.14f): TextStyle =
    if (!focused) this
    else
        copy(
            fontSize = fontSize * factor,
            lineHeight = if (lineHeight != TextUnit.Unspecified) lineHeight * factor else TextUnit.Unspecified,
        )

/** Scale resolved Sp values from a compacted Material style for live (TV-sized) columns. */
private fun TextStyle.scaleSp(factor: Float): TextStyle =
    copy(
        fontSize = if (fontSize.type == TextUnitType.Sp) (fontSize.value * factor).sp else fontSize,
        lineHeight =
            if (lineHeight == TextUnit.Unspecified) {
                // An unspecified line height keeps its meaning of inheriting the default, so it is
                // never scaled.
                TextUnit.Unspecified
            } else if (lineHeight.type == TextUnitType.Sp) {
                (lineHeight.value * factor).sp
            } else {
                // Only Sp values are scaled; Em and other units are left unchanged because they
                // are already relative to the font size.
                lineHeight
            },
    )

/** Channel name style for the live list, boosted when emphasised. */
fun liveListChannelNameBase(typography: Typography, emphasis: Boolean): TextStyle =
    typography.titleMedium.compactList().boostIf(emphasis).scaleSp(2f)

/** Header row letters — match channel title scale. */
fun liveListColumnHeaderStyle(typography: Typography): TextStyle =
    typography.titleMedium.compactList().scaleSp(2f)

val ListRowPadV = 1.dp
val CatColPadH = 8.dp
val CatColPadV = 2.dp

val CatColDenseRowPadV = 1.dp

val CountriesColumnWidth = 120f

// Directions of the black copies drawn behind the caption, in stroke widths.
private val CaptionOutlineOffsets =
    listOf(
        -1f to -1f,
        0f to -1f,
        1f to -1f,
        -1f to 0f,
        1f to 0f,
        -1f to 1f,
        0f to 1f,
        1f to 1f,
    )
