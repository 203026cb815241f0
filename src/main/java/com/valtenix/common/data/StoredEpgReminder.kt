package com.valtenix.common.data

/**
 * Reminder for a program on a channel, identified by its start time.
 */
data class StoredEpgReminder(
    val channelId: Int,
    val startUnix: Long,
    val title: String,
)
