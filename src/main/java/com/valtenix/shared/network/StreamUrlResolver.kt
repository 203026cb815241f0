/*
 * Turns a user session and provider server info into playable Xtream URLs for live, VOD, series
 * and catch-up content. Every builder goes through resolveStreamBaseUrl, which picks scheme, host
 * and port from the server info or falls back to the trimmed portal URL. Credentials are then
 * appended as encoded path segments, or as query values for catch-up. The VOD and episode
 * resolvers return an http(s) direct source unchanged. Otherwise they take credentials from
 * streamAuthCredentials, build a primary URL from the normalized container extension, and may add
 * a .mkv fallback.
 */
package com.valtenix.shared.network

import com.valtenix.shared.model.UserSession
import com.valtenix.shared.model.XtreamEpisode
import com.valtenix.shared.model.XtreamServerInfo
import com.valtenix.shared.model.XtreamVodStream
import java.net.URL
import java.net.URLEncoder

/**
 * Any failure along the way returns the portal URL without trailing slashes, including missing
 * info, an empty or unusable host, or an exception such as a malformed URL.
 */
fun resolveStreamBaseUrl(portalBaseUrl: String, serverInfo: XtreamServerInfo?): String {
    val fallback = portalBaseUrl.trimEnd('/')
    val info = serverInfo ?: return fallback
    val infoUrl = info.url.trim()
    if (infoUrl.isEmpty()) return fallback
    return try {
        val host: String
        val port: Int?
        if (infoUrl.startsWith("http://", ignoreCase = true) ||
            infoUrl.startsWith("https://", ignoreCase = true)
        ) {
            val u = URL(infoUrl)
            host = u.host
            port = u.port.takeIf { it > 0 }
        } else {
            // A scheme-less value is read as host[:port] up to the first slash. For example,
            // "h:8080/x" gives host "h" and port 8080, and a non-numeric port gives null.
            val hostPort = infoUrl.split('/').firstOrNull().orEmpty()
            if (hostPort.contains(':')) {
                val parts = hostPort.split(':')
                host = parts[0]
                port = parts.getOrNull(1)?.toIntOrNull()
            } else {
                host = hostPort
                port = null
            }
        }
        // Host values of "." or ".." are rejected like an empty host, so they cannot produce a
        // URL.
        if (host.isEmpty() || host == "." || host == "..") return fallback

        // Prefer the protocol advertised by the provider.
        val preferHttps = when {
            info.server_protocol.trim().equals("https", ignoreCase = true) ||
                info.server_protocol.trim() == "1" -> true
            // With no advertised protocol, the scheme follows the portal URL. A portal starting
            // with "https:" keeps https, and anything else uses http.
            info.server_protocol.trim().isEmpty() -> {
                fallback.lowercase().startsWith("https:")
            }
            else -> false
        }
        val scheme = if (preferHttps) "https" else "http"
        val defaultPort = if (preferHttps) 443 else 80

        val rawPort = if (preferHttps) {
            info.https_port.trim().ifEmpty { "$defaultPort" }
        } else {
            info.port.trim().ifEmpty { "$defaultPort" }
        }
        // A port given in the server URL wins over the advertised port fields.
        val resolvedPort = port?.takeIf { it > 0 } ?: rawPort.toIntOrNull()?.takeIf { it > 0 } ?: defaultPort
        val portSuffix = if (resolvedPort != defaultPort) ":$resolvedPort" else ""
        "$scheme://$host$portSuffix"
    } catch (_: Exception) {
        fallback
    }
}

/**
 * Credentials used in Xtream live/VOD/series URLs.
 *
 * The username is `user_info.username` when the portal provides it, otherwise the typed one;
 * the typed password is used unless it is empty, in which case the portal's password is used.
 */
fun streamAuthCredentials(session: UserSession): Pair<String, String> {
    val typedUser = session.username.trim()
    val typedPass = session.password.trim()
    val apiUser = session.userInfo.username.trim()
    val apiPass = session.userInfo.password.trim()

    val username = apiUser.ifEmpty { typedUser }
    val password = typedPass.ifEmpty { apiPass }
    return username to password
}

fun buildLiveStreamUrl(
    portalBaseUrl: String,
    username: String,
    password: String,
    streamId: Int,
    serverInfo: XtreamServerInfo?,
): String {
    val streamBase = resolveStreamBaseUrl(portalBaseUrl, serverInfo).trimEnd('/')
    val encodedUser = encodePathSegment(username)
    val encodedPass = encodePathSegment(password)
    // The ".m3u8" suffix requests HLS, and buildLiveStreamTsUrl builds the same path ending in
    // ".ts".
    return "$streamBase/live/$encodedUser/$encodedPass/$streamId.m3u8"
}

fun buildLiveStreamTsUrl(
    portalBaseUrl: String,
    username: String,
    password: String,
    streamId: Int,
    serverInfo: XtreamServerInfo?,
): String {
    val streamBase = resolveStreamBaseUrl(portalBaseUrl, serverInfo).trimEnd('/')
    val encodedUser = encodePathSegment(username)
    val encodedPass = encodePathSegment(password)
    return "$streamBase/live/$encodedUser/$encodedPass/$streamId.ts"
}

/** VOD URLs default to the MKV container. */
fun buildVodStreamUrl(
    portalBaseUrl: String,
    username: String,
    password: String,
    streamId: Int,
    extension: String = "mkv",
    serverInfo: XtreamServerInfo?,
): String {
    val streamBase = resolveStreamBaseUrl(portalBaseUrl, serverInfo).trimEnd('/')
    return "$streamBase/movie/${encodePathSegment(username)}/${encodePathSegment(password)}/$streamId.$extension"
}

fun buildSeriesStreamUrl(
    portalBaseUrl: String,
    username: String,
    password: String,
    episodeId: String,
    extension: String = "mkv",
    serverInfo: XtreamServerInfo?,
): String {
    val streamBase = resolveStreamBaseUrl(portalBaseUrl, serverInfo).trimEnd('/')
    return "$streamBase/series/${encodePathSegment(username)}/${encodePathSegment(password)}/$episodeId.$extension"
}

/**
 * Trims, drops leading dots and lowercases, so " .MP4 " becomes "mp4". Null or blank input becomes
 * "mkv".
 */
fun normalizeContainerExtension(raw: String?): String =
    raw?.trim()?.trimStart('.')?.lowercase().orEmpty().ifBlank { "mkv" }

/**
 * Primary VOD play URL plus an optional fallback URL.
 * Uses the stream's `container_extension`, then [infoContainerExtension], then the default.
 */
fun resolveVodPlaybackUrls(
    session: UserSession,
    stream: XtreamVodStream,
    infoContainerExtension: String? = null,
    infoDirectSource: String? = null,
): Pair<String, String?> {
    // Only an absolute http(s) source is used as-is. Any other non-blank value falls through to a
    // built portal URL.
    val direct = stream.direct_source.trim().ifBlank { infoDirectSource?.trim().orEmpty() }
    if (direct.startsWith("http://", ignoreCase = true) ||
        direct.startsWith("https://", ignoreCase = true)
    ) {
        return direct to null
    }

    val (user, pass) = streamAuthCredentials(session)
    val primaryExt = normalizeContainerExtension(
        stream.container_extension.ifBlank { infoContainerExtension },
    )
    val primary = buildVodStreamUrl(
        session.portalUrl,
        user,
        pass,
        stream.stream_id,
        primaryExt,
        session.serverInfo,
    )
    // Every branch yields "mkv", so a fallback exists only when the primary extension is something
    // else. For example, "mp4" gets a .mkv fallback, while "mkv" gets null.
    val fallbackExt = when (primaryExt) {
        "ts" -> "mkv"
        "mkv" -> "mkv"
        "mp4" -> "mkv"
        else -> "mkv"
    }
    val fallback = if (fallbackExt != primaryExt) {
        buildVodStreamUrl(session.portalUrl, user, pass, stream.stream_id, fallbackExt, session.serverInfo)
    } else {
        null
    }
    return primary to fallback
}

fun resolveSeriesEpisodePlaybackUrls(
    session: UserSession,
    episode: XtreamEpisode,
): Pair<String, String?> {
    val direct = episode.direct_source.trim()
    if (direct.startsWith("http://", ignoreCase = true) ||
        direct.startsWith("https://", ignoreCase = true)
    ) {
        return direct to null
    }
    val (user, pass) = streamAuthCredentials(session)
    val primaryExt = normalizeContainerExtension(episode.container_extension)
    val primary = buildSeriesStreamUrl(
        session.portalUrl,
        user,
        pass,
        episode.id,
        primaryExt,
        session.serverInfo,
    )
    // Same rule as for VOD: only a non-mkv primary extension produces a .mkv fallback URL.
    val fallbackExt = when (primaryExt) {
        "ts" -> "mkv"
        "mkv" -> "mkv"
        "mp4" -> "mkv"
        else -> "mkv"
    }
    val fallback = if (fallbackExt != primaryExt) {
        buildSeriesStreamUrl(session.portalUrl, user, pass, episode.id, fallbackExt, session.serverInfo)
    } else {
        null
    }
    return primary to fallback
}

fun buildCatchupUrl(
    portalBaseUrl: String,
    username: String,
    password: String,
    streamId: Int,
    start: String,
    duration: Int,
    serverInfo: XtreamServerInfo?,
): String {
    val streamBase = resolveStreamBaseUrl(portalBaseUrl, serverInfo).trimEnd('/')
    // Archive/timeshift URLs take username/password in the query string, not path segments.
    return "$streamBase/streaming/timeshift.php?username=${encodeQueryValue(username)}&password=${encodeQueryValue(password)}&stream=$streamId&start=${encodeQueryValue(start)}&duration=$duration"
}

/**
 * URLEncoder produces form encoding, turning spaces into '+', which this replaces with "%20" so
 * that "a b" becomes "a%20b". A literal '+' is already "%2B" and is unaffected.
 */
fun encodePathSegment(value: String): String =
    URLEncoder.encode(value, Charsets.UTF_8.name()).replace("+", "%20")

/**
 * Keeps form encoding, so spaces stay '+', which query strings read as spaces.
 */
private fun encodeQueryValue(value: String): String =
    URLEncoder.encode(value, Charsets.UTF_8.name())
