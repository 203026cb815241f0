package com.valtenix.shared.network

import com.valtenix.shared.model.UserSession

/** Zone used on EPG/archive API requests: panel timezone, else Belgrade. */
fun epgRequestTimezone(session: UserSession): String {
    val panel = session.serverInfo.timezone.trim()
    // A blank or whitespace-only panel timezone falls back to the default zone.
    if (panel.isNotEmpty()) return panel
    return EpgApiConfig.EPG_REQUEST_TIMEZONE
}

/** Default EPG zone (Belgrade). */
fun epgApiTimeZoneString(): String = EpgApiConfig.EPG_REQUEST_TIMEZONE
