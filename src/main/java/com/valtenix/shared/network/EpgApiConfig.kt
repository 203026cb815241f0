package com.valtenix.shared.network

/** Default time zone for EPG requests. */
object EpgApiConfig {
    /**
     * Used when no panel timezone is configured.
     */
    const val EPG_REQUEST_TIMEZONE: String = "Europe/Belgrade"
}
