package com.valtenix.tv.ui

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import com.valtenix.common.data.StoredEpgReminder
import com.valtenix.tv.i18n.TvStrings

/**
 * Restart lambda for epgReminderWidget. The reminder may be null and is passed through without any
 * check here.
 */
class TvLiveScreenWidgetsLambda5(private val str: TvStrings, private val reminder: StoredEpgReminder?, private val label: String, private val hasDraft: Boolean, private val modifier: Modifier, private val tvMode: Int, private val dirty: Int) : Function2<Composer?, Int, Unit> {

    /**
     * Forwards the captured arguments plus the composer and the invocation int.
     */
    override fun invoke(p1: Composer?, p2: Int): Unit = epgReminderWidget(str, reminder, label, hasDraft, modifier, tvMode, dirty, p1, p2)
}
