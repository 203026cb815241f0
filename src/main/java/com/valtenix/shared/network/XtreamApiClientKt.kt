@file:JvmName("XtreamApiClientKt")

package com.valtenix.shared.network

import com.valtenix.shared.model.UserSession
import com.valtenix.shared.model.XtreamAuthResponse
import com.valtenix.shared.model.XtreamServerInfo
import com.valtenix.shared.model.XtreamUserInfo
import kotlinx.serialization.json.Json

/**
 * Builds a [UserSession] after a successful [XtreamAuthResponse].
 */
fun userSessionFromAuth(
    portalUrl: String,
    typedUsername: String,
    typedPassword: String,
    response: XtreamAuthResponse,
): UserSession {
    val user = response.user_info ?: XtreamUserInfo()
    val server = response.server_info ?: XtreamServerInfo()
    return UserSession(
        portalUrl = portalUrl.trimEnd('/'),
        username = typedUsername,
        password = typedPassword,
        userInfo = user,
        serverInfo = server,
        expiresAt = parseXtreamExpiryMs(user.exp_date),
    )
}

/**
 * Parses Xtream [exp_date] (often seconds since epoch). Unknown / zero → far future.
 */
fun parseXtreamExpiryMs(expDate: String, nowMs: Long = System.currentTimeMillis()): Long {
    val farFuture = nowMs + 365L * 24 * 60 * 60 * 1000
    val raw = expDate.trim()
    if (raw.isEmpty()) return farFuture
    when (raw.lowercase()) {
        "0", "unlimited", "lifetime", "null" -> return farFuture
    }
    val asLong = raw.toLongOrNull() ?: return farFuture
    val ms = when {
        asLong in 1..999_999_999_999 -> asLong * 1000L
        else -> asLong
    }
    if (ms <= 0) return farFuture
    return ms
}

/** Panels send numbers as strings and the other way round, and add fields freely. */
val xtreamJson = Json {
    ignoreUnknownKeys = true
    isLenient = true
    coerceInputValues = true
}
