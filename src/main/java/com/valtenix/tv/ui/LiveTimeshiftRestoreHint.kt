package com.valtenix.tv.ui

/**
 * One-shot hint so the Live shell can restore timeshift to a channel and programme start.
 */
object LiveTimeshiftRestoreHint {
    @Volatile
    var channelId: Int? = null

    @Volatile
    var programmeStartUnix: Long? = null

    fun set(
        channelId: Int,
        programmeStartUnix: Long,
    ) {
        // The two fields are written separately, so a concurrent consume may see the new channel
        // with the old start time.
        this.channelId = channelId
        this.programmeStartUnix = programmeStartUnix
    }

    /** Returns `(channelId, programmeStartUnix)` once and clears. */
    fun consume(): Pair<Int, Long>? {
        // Returns null without clearing when either field is unset, so a half-written hint stays
        // pending.
        val id = channelId ?: return null
        val t = programmeStartUnix ?: return null
        // Cleared after reading so a second consume returns null.
        channelId = null
        programmeStartUnix = null
        return id to t
    }
}
