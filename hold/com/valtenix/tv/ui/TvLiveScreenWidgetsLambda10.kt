package com.valtenix.tv.ui

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import com.valtenix.tv.i18n.TvStrings

/**
 * Restart lambda for channelGroupWidget. It holds the same arguments in the same order, so any
 * change to that function's parameter list must be mirrored here.
 */
class TvLiveScreenWidgetsLambda10(private val title: TvStrings, private val groups: List<String>, private val selected: Int, private val counts: Map<String, Int>, private val hiddenGroups: Long, private val allowed: Int?, private val restricted: Set<String>, private val mode: Int, private val modifier: Modifier, private val tvMode: Int, private val dirty: Int) : Function2<Composer?, Int, Unit> {

    /**
     * Passes all captured fields through untouched, then the composer and the invocation int.
     */
    override fun invoke(p1: Composer?, p2: Int): Unit = channelGroupWidget(title, groups, selected, counts, hiddenGroups, allowed, restricted, mode, modifier, tvMode, dirty, p1, p2)
}
