package com.valtenix.tv.ui

import androidx.compose.runtime.Composer
import com.valtenix.shared.model.XtreamEpgListing
import com.valtenix.shared.model.XtreamLiveStream

/**
 * Restart lambda for liveEpgWidget. Its fields are stored in call order, and the callback is kept
 * as the same instance, not wrapped.
 */
class TvLiveScreenWidgetsLambda11(private val stream: XtreamLiveStream, private val listing: XtreamEpgListing?, private val expanded: Boolean, private val now: Long, private val selectable: Boolean, private val favorite: Boolean, private val adultChannel: Boolean, private val unlocked: Boolean, private val hasEpg: Int, private val selectedCallback: () -> Unit, private val dirty: Int, private val dirty1: Int) : Function2<Composer?, Int, Unit> {

    /**
     * Delegates with the captured values unchanged, adding the composer and the invocation int.
     */
    override fun invoke(p1: Composer?, p2: Int): Unit = liveEpgWidget(stream, listing, expanded, now, selectable, favorite, adultChannel, unlocked, hasEpg, selectedCallback, dirty, dirty1, p1, p2)
}
