package com.valtenix.tv.ui

import kotlinx.coroutines.delay

/** Shows the live infobar and hides it after [LIVE_INFOBAR_HIDE_AFTER_MS] unless the key's second flag pins it. */
internal suspend fun autoHideLiveInfobar(
    controller: TvLiveScreenController,
    key: Triple<Int, Boolean, Int>?,
) {
    // A null key means nothing should show, so the bar is hidden without delay.
    if (key == null) {
        controller.liveInfobarVisible = false
        return
    }
    controller.liveInfobarVisible = true
    // When the second flag is true the bar stays visible until the key changes.
    if (!key.second) {
        delay(LIVE_INFOBAR_HIDE_AFTER_MS)
        controller.liveInfobarVisible = false
    }
}
