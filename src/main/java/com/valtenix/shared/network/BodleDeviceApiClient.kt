/*
 * Sends device activation and sync requests to a licensing API as JSON POSTs and decodes typed
 * replies. activate and sync each build a request model, switch to the IO dispatcher and hand off
 * to the shared generic post. post serializes the body, adds an optional bearer token and runs the
 * call synchronously. It turns non-2xx or blank replies into BodleApiException. Only sync sends a
 * token.
 */
package com.valtenix.shared.network

import com.valtenix.shared.model.BodleActivateRequest
import com.valtenix.shared.model.BodleActivateResponse
import com.valtenix.shared.model.BodleErrorResponse
import com.valtenix.shared.model.BodleSyncRequest
import com.valtenix.shared.model.BodleSyncResponse
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.util.concurrent.TimeUnit

/** Device licensing client: activation and sync against the licensing API. */
class BodleDeviceApiClient(
    private val baseUrl: String = System.getProperty("bodle.licensing.url") ?: "https://licensing.example/api/v1",
    private val okHttpClient: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .build()
) {
    /**
     * Unknown response fields are skipped and lenient parsing accepts relaxed JSON, so extra
     * server fields don't break decoding; one instance encodes requests and decodes both success
     * and error bodies.
     */
    private val json = Json { ignoreUnknownKeys = true; isLenient = true }

    /**
     * Switches to Dispatchers.IO because post blocks in execute rather than suspending.
     */
    suspend fun activate(
        code: String,
        deviceId: String,
        platform: String,
        appVersion: String
    ): BodleActivateResponse = withContext(Dispatchers.IO) {
        // The activation code is trimmed, so leading or trailing spaces are never sent; other
        // fields pass through unchanged.
        val body = BodleActivateRequest(
            activationCode = code.trim(),
            deviceId = deviceId,
            platform = platform,
            appVersion = appVersion
        )
        // No bearer is given, so this request carries no Authorization header.
        post(
            path = "/activate",
            body = body,
            serializer = BodleActivateRequest.serializer(),
            responseSerializer = BodleActivateResponse.serializer()
        )
    }

    suspend fun sync(
        deviceToken: String,
        revision: Int,
        appVersion: String
    ): BodleSyncResponse = withContext(Dispatchers.IO) {
        // The device token travels only as a bearer header; the JSON body holds just revision and
        // app version.
        val body = BodleSyncRequest(revision = revision, appVersion = appVersion)
        post(
            path = "/sync",
            body = body,
            serializer = BodleSyncRequest.serializer(),
            responseSerializer = BodleSyncResponse.serializer(),
            bearer = deviceToken
        )
    }

    /**
     * Generic over request and response types so both endpoints share one serialization, header
     * and error path; callers must keep it off the main thread since the call blocks.
     */
    private suspend fun <Req, Res> post(
        path: String,
        body: Req,
        serializer: KSerializer<Req>,
        responseSerializer: KSerializer<Res>,
        bearer: String? = null
    ): Res {
        // Trailing slashes are stripped before joining, so a base ending in api/v1/ plus /sync
        // gives api/v1/sync rather than a double slash.
        val url = baseUrl.trimEnd('/') + path
        val payload = json.encodeToString(serializer, body)
        val request = Request.Builder()
            .url(url)
            .post(payload.toRequestBody(JSON_MEDIA))
            .header("Accept", "application/json")
            .apply {
                // A null or blank token adds no header, so an empty token behaves like an
                // unauthenticated call.
                if (!bearer.isNullOrBlank()) {
                    header("Authorization", "Bearer $bearer")
                }
            }
            .build()

        // use closes the response on every exit, including the throws below; the body is read once
        // into raw because an OkHttp body can be consumed only once.
        okHttpClient.newCall(request).execute().use { response ->
            val raw = response.body?.string().orEmpty()
            if (!response.isSuccessful) {
                // Error bodies are parsed best-effort: malformed or empty JSON yields null instead
                // of throwing, so HTTP-derived values take over.
                val err = runCatching {
                    json.decodeFromString(BodleErrorResponse.serializer(), raw)
                }.getOrNull()
                // For example, a 403 with an unparseable body becomes code http_403 with message
                // Request failed (403).
                val code = err?.error ?: "http_${response.code}"
                val msg = err?.message ?: "Request failed (${response.code})"
                throw BodleApiException(code, msg)
            }
            // A 2xx reply with a blank body gets a specific error instead of a generic decoder
            // failure.
            if (raw.isBlank()) {
                throw BodleApiException("empty_response", "Empty response from server")
            }
            // Decoding failures here are not wrapped in BodleApiException; they reach the caller
            // as the decoder throws them.
            return json.decodeFromString(responseSerializer, raw)
        }
    }

    companion object {
        /**
         * The charset tells the server that request payloads are UTF-8.
         */
        private val JSON_MEDIA = "application/json; charset=utf-8".toMediaType()
    }
}
