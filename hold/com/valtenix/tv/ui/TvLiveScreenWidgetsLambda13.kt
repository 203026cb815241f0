package com.valtenix.tv.ui

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import com.valtenix.shared.model.XtreamEpgListing

/**
 * Restart lambda for epgTimelineWidget. Field types follow that function's parameters position by
 * position, so reordering either side breaks the call.
 */
class TvLiveScreenWidgetsLambda13(private val epg: List<XtreamEpgListing>, private val nowMs: Int, private val hasEpg: Boolean, private val melbourneOffsetHours: Long, private val accent: Long, private val background: Float, private val nowLabel: Float, private val remindScheduled: Long, private val modifier: Modifier, private val tvMode: Int, private val dirty: Int) : Function2<Composer?, Int, Unit> {

    /**
     * Pure forwarding: the captured list and values go through as-is.
     */
    override fun invoke(p1: Composer?, p2: Int): Unit = epgTimelineWidget(epg, nowMs, hasEpg, melbourneOffsetHours, accent, background, nowLabel, remindScheduled, modifier, tvMode, dirty, p1, p2)
}
