/*
 * Fetches and decodes data from an Xtream-style panel over HTTP GET. Each public call builds a
 * query map of username, password, action and optional ids. get or getList then turns that map
 * into a player_api.php URL, executeGet runs the request on the IO dispatcher and returns the body
 * text, and xtreamJson decodes it into one object or a list. Calls that take a session get their
 * credentials from streamAuthCredentials, while authenticate sends the typed credentials with no
 * action. The top-level functions turn an auth response into a UserSession and normalise its
 * expiry.
 */
package com.valtenix.shared.network

import com.valtenix.shared.model.UserSession
import com.valtenix.shared.model.XtreamAuthResponse
import com.valtenix.shared.model.XtreamCategory
import com.valtenix.shared.model.XtreamLiveStream
import com.valtenix.shared.model.XtreamSeries
import com.valtenix.shared.model.XtreamSeriesInfo
import com.valtenix.shared.model.XtreamServerInfo
import com.valtenix.shared.model.XtreamShortEpg
import com.valtenix.shared.model.XtreamUserInfo
import com.valtenix.shared.model.XtreamVodInfoResponse
import com.valtenix.shared.model.XtreamVodStream

import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Xtream Codes JSON API client: `player_api.php` with `username`, `password`, and `action`.
 */
class XtreamApiClient(
    private val okHttpClient: OkHttpClient = defaultClient(),
) {
    companion object {
        /**
         * Used when no client is injected; the connect and read limits are both 30 seconds.
         */
        fun defaultClient(): OkHttpClient =
            OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .build()
    }

    /**
     * No action parameter is sent, so the panel answers with its login payload; HTTP or decoding
     * failures propagate as exceptions.
     */
    suspend fun authenticate(portalBaseUrl: String, username: String, password: String): XtreamAuthResponse =
        get(
            portalBaseUrl,
            mapOf("username" to username, "password" to password),
            XtreamAuthResponse.serializer(),
        )

    suspend fun getLiveCategories(session: UserSession): List<XtreamCategory> =
        playerApiList(session, "get_live_categories", XtreamCategory.serializer())

    /**
     * A null categoryId leaves the extra map empty, so the category_id filter is not sent.
     */
    suspend fun getLiveStreams(session: UserSession, categoryId: String? = null): List<XtreamLiveStream> =
        playerApiList(
            session,
            "get_live_streams",
            XtreamLiveStream.serializer(),
            buildMap { categoryId?.let { put("category_id", it) } },
        )

    suspend fun getShortEpg(session: UserSession, streamId: String, limit: Int? = null): XtreamShortEpg {
        val (u, p) = streamAuthCredentials(session)
        // Mutable because limit is added only when one is given.
        val params = mutableMapOf(
            "username" to u,
            "password" to p,
            "action" to "get_short_epg",
            "stream_id" to streamId,
            "timezone" to epgRequestTimezone(session),
        )
        // For example, limit 4 adds limit=4, and null leaves the parameter out entirely.
        limit?.let { params["limit"] = it.toString() }
        return get(session.portalUrl, params, XtreamShortEpg.serializer())
    }

    suspend fun getVodCategories(session: UserSession): List<XtreamCategory> =
        playerApiList(session, "get_vod_categories", XtreamCategory.serializer())

    suspend fun getVodStreams(session: UserSession, categoryId: String? = null): List<XtreamVodStream> =
        playerApiList(
            session,
            "get_vod_streams",
            XtreamVodStream.serializer(),
            buildMap { categoryId?.let { put("category_id", it) } },
        )

    /**
     * VOD details (Xtream action `get_vod_info`).
     */
    suspend fun getVodInfo(session: UserSession, vodId: String): XtreamVodInfoResponse {
        val (u, p) = streamAuthCredentials(session)
        val params = mapOf(
            "username" to u,
            "password" to p,
            "action" to "get_vod_info",
            "vod_id" to vodId,
        )
        return get(session.portalUrl, params, XtreamVodInfoResponse.serializer())
    }

    suspend fun getSeriesCategories(session: UserSession): List<XtreamCategory> =
        playerApiList(session, "get_series_categories", XtreamCategory.serializer())

    suspend fun getSeries(session: UserSession, categoryId: String? = null): List<XtreamSeries> =
        playerApiList(
            session,
            "get_series",
            XtreamSeries.serializer(),
            buildMap { categoryId?.let { put("category_id", it) } },
        )

    /** Series details (`get_series_info`). */
    suspend fun getSeriesInfo(session: UserSession, seriesId: String): XtreamSeriesInfo {
        val (u, p) = streamAuthCredentials(session)
        val params = mapOf(
            "username" to u,
            "password" to p,
            "action" to "get_series_info",
            "series_id" to seriesId,
        )
        return get(session.portalUrl, params, XtreamSeriesInfo.serializer())
    }

    /**
     * EPG-style data table for a stream (`get_simple_data_table`).
     * Decoded with the same shape as `get_short_epg`.
     */
    suspend fun getSimpleDataTable(session: UserSession, streamId: String): XtreamShortEpg {
        val (u, p) = streamAuthCredentials(session)
        val params = mapOf(
            "username" to u,
            "password" to p,
            "action" to "get_simple_data_table",
            "stream_id" to streamId,
            "timezone" to epgRequestTimezone(session),
        )
        return get(session.portalUrl, params, XtreamShortEpg.serializer())
    }

    /**
     * Shared path for every list action: the credentials and action go in first, then the extra
     * entries, so putAll would overwrite any base key that extra repeats.
     */
    private suspend fun <T> playerApiList(
        session: UserSession,
        action: String,
        elementSerializer: KSerializer<T>,
        extra: Map<String, String> = emptyMap(),
    ): List<T> {
        val (u, p) = streamAuthCredentials(session)
        val params = mutableMapOf("username" to u, "password" to p, "action" to action)
        params.putAll(extra)
        return getList(session.portalUrl, params, elementSerializer)
    }

    private suspend fun <T> get(
        portalBaseUrl: String,
        query: Map<String, String>,
        serializer: KSerializer<T>,
    ): T {
        val url = buildPlayerApiUrl(portalBaseUrl, query)
        val body = executeGet(url)
        // A body that does not match the expected shape throws a serialization exception here.
        return xtreamJson.decodeFromString(serializer, body)
    }

    private suspend fun <T> getList(
        portalBaseUrl: String,
        query: Map<String, String>,
        elementSerializer: KSerializer<T>,
    ): List<T> {
        val url = buildPlayerApiUrl(portalBaseUrl, query)
        val body = executeGet(url)
        // Expects a top-level JSON array; an object body fails to decode.
        return xtreamJson.decodeFromString(ListSerializer(elementSerializer), body)
    }

    private fun buildPlayerApiUrl(portalBaseUrl: String, query: Map<String, String>): String {
        // Trailing slashes are trimmed first, so a base ending in one or more slashes gets exactly
        // one before player_api.php.
        val path = portalBaseUrl.trimEnd('/') + "/player_api.php"
        // A base without an http or https scheme, or one that is otherwise unparsable, fails here
        // before any network call is made.
        val base = path.toHttpUrlOrNull() ?: throw IllegalArgumentException("Invalid portal URL")
        val builder = base.newBuilder()
        // addQueryParameter percent-encodes each key and value, so passwords containing & or
        // spaces reach the panel intact.
        query.forEach { (k, v) -> builder.addQueryParameter(k, v) }
        return builder.build().toString()
    }

    /**
     * execute() blocks, so it runs on Dispatchers.IO, and use closes the response on every path,
     * including thrown errors.
     */
    private suspend fun executeGet(url: String): String = withContext(Dispatchers.IO) {
        val request = Request.Builder().url(url).get().build()
        okHttpClient.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                // Any non-2xx status becomes an XtreamApiException that carries the code and
                // message.
                throw XtreamApiException("HTTP ${response.code}: ${response.message}")
            }
            val body = response.body?.string().orEmpty()
            // A null or whitespace-only body is reported as an error rather than passed to the
            // decoder.
            if (body.isBlank()) throw XtreamApiException("Empty response body")
            body
        }
    }
}

/**
 * Builds a [UserSession] after a successful [XtreamAuthResponse].
 */
fun userSessionFromAuth(
    portalUrl: String,
    typedUsername: String,
    typedPassword: String,
    response: XtreamAuthResponse,
): UserSession {
    // Missing info blocks fall back to default-constructed objects, so a session is always built.
    val user = response.user_info ?: XtreamUserInfo()
    val server = response.server_info ?: XtreamServerInfo()
    // The typed credentials are stored, and the portal URL is kept without trailing slashes.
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
    // 365 days in milliseconds, 365*24*60*60*1000 = 31,536,000,000, added to nowMs.
    val farFuture = nowMs + 365L * 24 * 60 * 60 * 1000
    val raw = expDate.trim()
    if (raw.isEmpty()) return farFuture
    // Matching is case-insensitive, so "Unlimited" also maps to the far-future value.
    when (raw.lowercase()) {
        "0", "unlimited", "lifetime", "null" -> return farFuture
    }
    // Non-numeric text, including decimals such as "1.5", also falls back to far future.
    val asLong = raw.toLongOrNull() ?: return farFuture
    val ms = when {
        // Values up to 999,999,999,999 are read as seconds, so 1700000000 becomes
        // 1,700,000,000,000 ms; larger values are taken as milliseconds already.
        asLong in 1..999_999_999_999 -> asLong * 1000L
        else -> asLong
    }
    // Negative inputs skip the multiply branch, stay negative and are replaced here.
    if (ms <= 0) return farFuture
    return ms
}

/** Panels send numbers as strings and the other way round, and add fields freely. */
val xtreamJson = Json {
    // ignoreUnknownKeys skips extra panel fields, isLenient accepts unquoted strings, and
    // coerceInputValues maps nulls or unknown enum values to property defaults where those exist.
    ignoreUnknownKeys = true
    isLenient = true
    coerceInputValues = true
}
