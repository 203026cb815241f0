/*
 * Detects which catch-up URL style works for an account by fetching real archive media. It picks
 * the first archive-enabled channel and that channel's latest finished EPG listing inside the
 * archive window. It then builds candidate playback URLs, orders them by a fixed type preference,
 * and fetches up to 16 of them until one returns media whose duration plausibly matches the
 * listing. Duration comes from summing the EXTINF values of an HLS playlist, or from a fixed
 * one-hour guess for a large .ts body. One lazily built OkHttp client is shared by every probe
 * request.
 */
package com.valtenix.shared.network

import com.valtenix.shared.model.UserSession
import com.valtenix.shared.model.XtreamEpgListing
import com.valtenix.shared.model.XtreamLiveStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import java.util.concurrent.TimeUnit
import kotlin.math.roundToLong

/**
 * Type keys tried first, in this order; trials whose type key matches none of these come after
 * them.
 */
private val PROBE_TRIAL_TYPE_ORDER = listOf(
    "B2 php ISO EPG TZ · HH-MM-SS · min",
    "B1 php ISO EPG TZ · HH-MM-SS · sec",
    "F6 path user/pass · durMin · EPG ISO HM · m3u8",
    "F2 path user/pass · durMin · EPG ISO · m3u8",
    "F1 path user/pass · durMin · unix · m3u8",
    "A2 php ISO UTC · HH-MM-SS · min",
    "L2 php ISO LOCAL · HH-MM-SS · min",
    "P-B2 php ISO EPG TZ · HH-MM-SS · min",
)

/** Stable key for catch-up capability cache (same portal + account). */
fun catchupPortalScope(session: UserSession): String {
    val (user, _) = streamAuthCredentials(session)
    return session.portalUrl.trimEnd('/') + "|" + user
}

private val probeHttpClient: OkHttpClient by lazy {
    OkHttpClient.Builder()
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(12, TimeUnit.SECONDS)
        .followRedirects(true)
        .build()
}

/**
 * Probe catch-up URL styles by fetching real archive media for a channel.
 * Validates manifest duration against the EPG listing.
 */
suspend fun probeCatchupTrialForProfile(
    session: UserSession,
    api: XtreamApiClient,
    channels: List<XtreamLiveStream>,
    existingLabel: String? = null,
): String? = withContext(Dispatchers.IO) {
    // A label that is already known returns at once, with no network call.
    if (!existingLabel.isNullOrBlank()) {
        return@withContext existingLabel
    }
    val archiveChannel = channels.firstOrNull { it.tv_archive == 1 && it.tv_archive_duration > 0 }
        ?: return@withContext null

    val listing = pickProbeListing(api, session, archiveChannel) ?: return@withContext null
    val start = epgUnixSeconds(listing.start_timestamp)
    val stop = epgUnixSeconds(listing.stop_timestamp)
    // A listing with zero or negative length cannot be checked against a manifest duration.
    if (stop <= start) return@withContext null
    val epgMs = (stop - start) * 1000L

    val (u, p) = streamAuthCredentials(session)
    val trials = buildCatchupPlaybackTrials(
        session.portalUrl,
        u,
        p,
        archiveChannel.stream_id,
        start,
        stop,
        session.serverInfo,
    )
    val ordered = orderTrialsForProbe(trials, preferredLabel = null)
    // A trial with no duration estimate is skipped and the next one is tried, not treated as a
    // final failure.
    for (trial in ordered.take(16)) {
        val manifestMs = estimateMediaDurationMs(probeHttpClient, trial.url) ?: continue
        if (isCatchupManifestPlausible(manifestMs, epgMs)) {
            return@withContext trial.label
        }
    }
    null
}

private suspend fun pickProbeListing(
    api: XtreamApiClient,
    session: UserSession,
    stream: XtreamLiveStream,
): XtreamEpgListing? {
    val epg = runCatching { api.getSimpleDataTable(session, stream.stream_id.toString()) }
        .getOrNull() ?: return null
    val now = System.currentTimeMillis() / 1000
    // tv_archive_duration is treated as days, so 3 gives 259200 seconds; values below 1 count as
    // one day.
    val windowSec = stream.tv_archive_duration.coerceAtLeast(1) * 24L * 3600L
    return epg.epg_listings.asSequence()
        .filter { it.has_archive == 1 || stream.tv_archive == 1 }
        .filter {
            val ts = epgUnixSeconds(it.start_timestamp)
            val te = epgUnixSeconds(it.stop_timestamp)
            // A listing qualifies if it has ended, started inside the archive window and has
            // positive length; among these, the latest start wins.
            te in 1..now && now - ts < windowSec && te > ts
        }
        .maxByOrNull { epgUnixSeconds(it.start_timestamp) }
}

internal fun orderTrialsForProbe(
    trials: List<CatchupPlaybackTrial>,
    preferredLabel: String?,
): List<CatchupPlaybackTrial> {
    val ordered = ArrayList<CatchupPlaybackTrial>()
    // A preferred label goes first, followed by the other trials of the same type.
    if (!preferredLabel.isNullOrBlank()) {
        trials.find { it.label == preferredLabel }?.let { ordered.add(it) }
        val prefType = catchupTrialTypeKey(preferredLabel)
        trials
            .filter { catchupTrialTypeKey(it.label) == prefType && it.label != preferredLabel }
            .forEach { if (ordered.none { o -> o.label == it.label }) ordered.add(it) }
    }
    for (typeKey in PROBE_TRIAL_TYPE_ORDER) {
        trials.filter { catchupTrialTypeKey(it.label) == typeKey }.forEach {
            if (ordered.none { o -> o.label == it.label }) ordered.add(it)
        }
    }
    // Remaining trials keep their input order; at every stage a label already added is not added
    // again.
    trials.forEach { trial ->
        if (ordered.none { o -> o.label == trial.label }) ordered.add(trial)
    }
    return ordered
}

internal fun estimateMediaDurationMs(client: OkHttpClient, url: String): Long? {
    val request = Request.Builder().url(url).get().build()
    return runCatching {
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) return null
            val body = response.body?.string() ?: return null
            when {
                body.isBlank() -> null
                body.contains("#EXTM3U", ignoreCase = true) -> parseM3u8DurationMs(body)
                body.startsWith("<?") || body.contains("<html", ignoreCase = true) -> null
                // For .ts URLs, a body longer than 50,000 characters is taken as one hour
                // (3,600,000 ms); a shorter one gives no estimate.
                url.contains(".ts", ignoreCase = true) -> {
                    if (body.length > 50_000) 3_600_000L else null
                }
                else -> null
            }
        }
    }.getOrNull()
}

private fun parseM3u8DurationMs(playlist: String): Long? {
    var total = 0.0
    var sawExtinf = false
    playlist.lineSequence().forEach { line ->
        if (line.startsWith("#EXTINF:", ignoreCase = true)) {
            sawExtinf = true
            // "#EXTINF:6.0,title" yields "6.0"; an unparsable value adds nothing but still marks
            // that a segment line was seen.
            val raw = line.substringAfter(":").substringBefore(",").trim()
            raw.toDoubleOrNull()?.let { total += it }
        }
    }
    // Three 6-second segments give 18000 ms; with no EXTINF lines or a total of zero there is no
    // estimate.
    if (!sawExtinf || total <= 0) return null
    return (total * 1000.0).roundToLong()
}
