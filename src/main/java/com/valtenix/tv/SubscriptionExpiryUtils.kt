package com.valtenix.tv

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.ChronoUnit

/** Calendar-day arithmetic for the subscription expiry reminder, in the device's time zone. */
internal object SubscriptionExpiryUtils {
    /**
     * ISO yyyy-MM-dd in the system default zone, the same zone daysLeft uses.
     */
    fun todayLocalYyyyMmDd(): String = LocalDate.now().toString()

    /** Whole days from today to the expiry day; negative once expired. */
    fun daysLeft(expiresAtMs: Long): Int {
        val expiryDay = Instant.ofEpochMilli(expiresAtMs).atZone(ZoneId.systemDefault()).toLocalDate()
        // Counts calendar days, so an expiry at any hour tomorrow gives 1.
        return ChronoUnit.DAYS.between(LocalDate.now(), expiryDay).toInt()
    }
}
