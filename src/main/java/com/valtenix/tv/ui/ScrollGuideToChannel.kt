/*
 * Animates the guide list to a channel's row, with the index clamped into range; runCatching
 * swallows any scroll failure.
 */
package com.valtenix.tv.ui

import androidx.compose.foundation.lazy.LazyListState
import com.valtenix.shared.model.XtreamLiveStream

internal suspend fun scrollGuideToChannel(channels: List<XtreamLiveStream>, rowIndex: Int, guideListState: LazyListState) {
    // An empty list has lastIndex -1, which would make coerceIn throw.
    if (channels.isEmpty())
      return
    // With 5 channels, a rowIndex of 12 scrolls to row 4 and a rowIndex of -1 scrolls to row 0.
    val target = rowIndex.coerceIn(0, channels.lastIndex)
    runCatching { guideListState.animateScrollToItem(target) }
}
