package com.valtenix.tv.ui

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import com.valtenix.common.viewmodel.PlaybackUiState
import com.valtenix.shared.model.XtreamEpgListing
import com.valtenix.shared.model.XtreamLiveStream
import com.valtenix.tv.i18n.TvStrings

/**
 * Captures every argument of liveChannelWidget so Compose can re-invoke it on recomposition. The
 * constructor order must match the call below exactly, because several neighbouring parameters
 * share a type and a swap would still compile.
 */
class TvLiveScreenWidgetsLambda0(private val stream: XtreamLiveStream, private val listing: XtreamEpgListing?, private val nowMs: Long, private val hasEpg: Boolean, private val melbourneOffsetHours: Int, private val playbackState: PlaybackUiState, private val str: TvStrings, private val nextCount: Int, private val nextListing: XtreamEpgListing?, private val accent: String, private val nextLabel: String, private val modifier: Modifier, private val tvMode: Int, private val dirty: Int, private val dirty1: Int) : Function2<Composer?, Int, Unit> {

    /**
     * Forwards the captured values unchanged, adding only the composer and the int passed on
     * invocation.
     */
    override fun invoke(p1: Composer?, p2: Int): Unit = liveChannelWidget(stream, listing, nowMs, hasEpg, melbourneOffsetHours, playbackState, str, nextCount, nextListing, accent, nextLabel, modifier, tvMode, dirty, dirty1, p1, p2)
}
