/*
 * Turns one catch-up request into an ordered list of candidate timeshift URLs, each a
 * CatchupPlaybackTrial with a label, a URL and a playback mode. The request is a stream id, start
 * and stop seconds, and credentials. buildCatchupPlaybackTrials derives the durations and all
 * start-time strings once, and trialsForHost expands them into URLs through the query-string and
 * path builders. It does this for the resolved stream host, and again for the portal host when the
 * two differ. interleavePortalAndStreamTrials merges the two lists by label with the "P-" prefix
 * removed. applyCatchupTrialPreference reorders the result around a remembered label and pairs it
 * with a start index, which the WithStartIndex and extended wrappers return.
 */
package com.valtenix.shared.network

import com.valtenix.shared.model.XtreamServerInfo
import java.net.URLEncoder
import java.util.Calendar
import java.util.Date
import java.util.LinkedHashSet
import java.util.TimeZone
import kotlin.math.ceil
import kotlin.math.max

/**
 * Pads time fields to two digits, so 7 becomes "07"; values that already have two or more digits
 * are returned unchanged.
 */
private fun Int.pad2(): String = toString().padStart(2, '0')

/**
 * Formats the instant as year, month and day run together, then ':' and hour, minute and second
 * joined by '-'; a time of 9:05:07 ends in "09-05-07". utc selects a UTC calendar, otherwise the
 * device default zone is used, so the same Date yields different strings on devices in different
 * zones.
 */
private fun xtreamStartToken(d: Date, utc: Boolean): String {
    val cal = if (utc) Calendar.getInstance(TimeZone.getTimeZone("UTC")) else Calendar.getInstance()
    cal.time = d
    val y = cal.get(Calendar.YEAR)
    // Calendar.MONTH is zero-based, hence the +1 before padding.
    val mo = (cal.get(Calendar.MONTH) + 1).pad2()
    val da = cal.get(Calendar.DAY_OF_MONTH).pad2()
    val h = cal.get(Calendar.HOUR_OF_DAY).pad2()
    val mi = cal.get(Calendar.MINUTE).pad2()
    val s = cal.get(Calendar.SECOND).pad2()
    return "$y$mo$da:$h-$mi-$s"
}

/**
 * Same fields as xtreamStartToken, but with '-' between year, month and day, and the seconds field
 * dropped when withSeconds is false. The zone is passed explicitly so the server or EPG timezone
 * can be used instead of only UTC or the device zone.
 */
private fun xtreamStartIsoDate(d: Date, zone: TimeZone, withSeconds: Boolean): String {
    val cal = Calendar.getInstance(zone)
    cal.time = d
    val y = cal.get(Calendar.YEAR)
    val mo = (cal.get(Calendar.MONTH) + 1).pad2()
    val da = cal.get(Calendar.DAY_OF_MONTH).pad2()
    val h = cal.get(Calendar.HOUR_OF_DAY).pad2()
    val mi = cal.get(Calendar.MINUTE).pad2()
    val s = cal.get(Calendar.SECOND).pad2()
    return if (withSeconds) "$y-$mo-$da:${h}-${mi}-$s" else "$y-$mo-$da:${h}-$mi"
}

/**
 * Overload that maps utc to the UTC zone, and false to the device default zone.
 */
private fun xtreamStartIsoDate(d: Date, utc: Boolean, withSeconds: Boolean): String =
    xtreamStartIsoDate(d, if (utc) TimeZone.getTimeZone("UTC") else TimeZone.getDefault(), withSeconds)

/**
 * Builds a query-string URL under base/streaming/timeshift.php. linkedMapOf keeps the parameters
 * in insertion order, and every key and value is form-encoded as UTF-8, so a space becomes '+'.
 * duration is rendered with toString, which lets callers pass either the minute or the second
 * count.
 */
private fun timeshiftPhp(
    base: String,
    username: String,
    password: String,
    streamId: Int,
    start: String,
    duration: Any,
    extra: Map<String, String>? = null,
): String {
    val params = linkedMapOf(
        "username" to username,
        "password" to password,
        "stream" to streamId.toString(),
        "start" to start,
        "duration" to duration.toString(),
    )
    // An extra key that already exists replaces that value in its original position; new keys are
    // appended after duration.
    extra?.forEach { (k, v) -> params[k] = v }
    val q = params.entries.joinToString("&") { (k, v) ->
        "${URLEncoder.encode(k, "UTF-8")}=${URLEncoder.encode(v, "UTF-8")}"
    }
    return "$base/streaming/timeshift.php?$q"
}

/**
 * Identical to timeshiftPhp except that timeshift.php sits directly under base, without the
 * /streaming segment.
 */
private fun timeshiftPhpRoot(
    base: String,
    username: String,
    password: String,
    streamId: Int,
    start: String,
    duration: Any,
    extra: Map<String, String>? = null,
): String {
    val params = linkedMapOf(
        "username" to username,
        "password" to password,
        "stream" to streamId.toString(),
        "start" to start,
        "duration" to duration.toString(),
    )
    extra?.forEach { (k, v) -> params[k] = v }
    val q = params.entries.joinToString("&") { (k, v) ->
        "${URLEncoder.encode(k, "UTF-8")}=${URLEncoder.encode(v, "UTF-8")}"
    }
    return "$base/timeshift.php?$q"
}

/**
 * Builds a path-style URL as base/timeshift/user/pass/duration/start/streamId.ext. Only username
 * and password pass through encodePathSegment; duration, start and stream id are inserted
 * unencoded.
 */
private fun timeshiftAuthPath(
    base: String,
    username: String,
    password: String,
    streamId: Int,
    duration: Any,
    start: String,
    ext: String,
): String {
    val u = encodePathSegment(username)
    val p = encodePathSegment(password)
    return "$base/timeshift/$u/$p/$duration/$start/$streamId.$ext"
}

/**
 * Produces every URL variant for one host, in the fixed order of the add calls below, and that
 * order is the try order unless a preference reorders it. Each label gets labelPrefix prepended.
 * The labels after the prefix are distinct within one list, which matters because
 * interleavePortalAndStreamTrials keys trials by that text with associateBy, keeping only the last
 * trial per key.
 */
private fun trialsForHost(
    base: String,
    labelPrefix: String,
    username: String,
    password: String,
    streamId: Int,
    startTimestampSec: Long,
    durSec: Int,
    durMin: Int,
    stUtc: String,
    stLocal: String,
    stIsoUtcHm: String,
    stIsoUtcHms: String,
    stIsoLocalHms: String,
    stIsoEpgHms: String,
    stIsoEpgHm: String,
): List<CatchupPlaybackTrial> {
    val trials = mutableListOf<CatchupPlaybackTrial>()
    // Local helper that appends to trials; playback is "auto" whenever a call passes no third
    // argument.
    fun add(label: String, url: String, playback: String = "auto") {
        trials.add(CatchupPlaybackTrial("$labelPrefix$label", url, playback))
    }

    // URLs reused by more than one trial below are built once here.
    val urlPhpUtcMin = timeshiftPhp(base, username, password, streamId, stUtc, durMin)
    val urlPhpUtcSec = timeshiftPhp(base, username, password, streamId, stUtc, durSec)
    // These path forms carry the unix start seconds and the duration with no credentials in the
    // URL.
    val urlPathM3u8 = "$base/timeshift/$streamId/$startTimestampSec/${durSec}.m3u8"
    val urlPathTs = "$base/timeshift/$streamId/$startTimestampSec/${durSec}.ts"
    val urlPathStreamM3u8 = "$base/streaming/timeshift/$streamId/$startTimestampSec/${durSec}.m3u8"

    add("B2 php ISO EPG TZ · HH-MM-SS · min", timeshiftPhp(base, username, password, streamId, stIsoEpgHms, durMin))
    add("B1 php ISO EPG TZ · HH-MM-SS · sec", timeshiftPhp(base, username, password, streamId, stIsoEpgHms, durSec))

    // L-family: ISO LOCAL (device timezone)
    add(
        "L2 php ISO LOCAL · HH-MM-SS · min",
        timeshiftPhp(base, username, password, streamId, stIsoLocalHms, durMin),
    )
    add(
        "L1 php ISO LOCAL · HH-MM-SS · sec",
        timeshiftPhp(base, username, password, streamId, stIsoLocalHms, durSec),
    )

    // A-family: ISO UTC
    add(
        "A1 php ISO UTC · HH-MM-SS · sec",
        timeshiftPhp(base, username, password, streamId, stIsoUtcHms, durSec),
    )
    add(
        "A2 php ISO UTC · HH-MM-SS · min",
        timeshiftPhp(base, username, password, streamId, stIsoUtcHms, durMin),
    )
    add(
        "A3 php ISO UTC · HH-MM · min",
        timeshiftPhp(base, username, password, streamId, stIsoUtcHm, durMin),
    )

    add(
        "F6 path user/pass · durMin · EPG ISO HM · m3u8",
        timeshiftAuthPath(base, username, password, streamId, durMin, stIsoEpgHm, "m3u8"),
    )
    // F-family: path-style user/pass
    add(
        "F1 path user/pass · durMin · unix · m3u8",
        timeshiftAuthPath(base, username, password, streamId, durMin, startTimestampSec.toString(), "m3u8"),
        "",
    )
    add(
        "F2 path user/pass · durMin · EPG ISO · m3u8",
        timeshiftAuthPath(base, username, password, streamId, durMin, stIsoEpgHms, "m3u8"),
        "",
    )
    add(
        "F3 path user/pass · durMin · unix · ts",
        timeshiftAuthPath(base, username, password, streamId, durMin, startTimestampSec.toString(), "ts"),
        "native",
    )
    add(
        "F4 path user/pass · durSec · unix · m3u8",
        timeshiftAuthPath(base, username, password, streamId, durSec, startTimestampSec.toString(), "m3u8"),
    )
    add(
        "F5 path user/pass · durMin · UTC ISO · m3u8",
        timeshiftAuthPath(base, username, password, streamId, durMin, stIsoUtcHms, "m3u8"),
    )
    // Trials 15 and 16 share the same URL and differ only in label.
    add("15 path /timeshift/… · Hls stable", urlPathM3u8, "")
    add("16 path /timeshift/… · Hls.js", urlPathM3u8, "")
    add("17 path /timeshift/… durMin.m3u8", "$base/timeshift/$streamId/$startTimestampSec/${durMin}.m3u8")
    add("18 path /streaming/timeshift … m3u8", urlPathStreamM3u8)
    add("19 path /timeshift/… durSec.ts", urlPathTs, "native")
    // Built inline rather than through timeshiftPhp; only username, password and start are
    // URL-encoded, while stream and duration are inserted as numbers.
    add(
        "20 timeshift_alt.php UTC min",
        "$base/streaming/timeshift_alt.php?username=${URLEncoder.encode(username, "UTF-8")}" +
            "&password=${URLEncoder.encode(password, "UTF-8")}&stream=$streamId&start=${
                URLEncoder.encode(
                    stUtc,
                    "UTF-8",
                )
            }&duration=$durMin",
    )

    // M1 — MPEG-TS (UTC minutes)
    add("M1 mpegts · php UTC min", urlPhpUtcMin, "mpegts")
    add("01 php UTC · duration minutes", urlPhpUtcMin)
    add("02 php UTC · duration seconds", urlPhpUtcSec)
    add(
        "05 php LOCAL · minutes",
        timeshiftPhp(base, username, password, streamId, stLocal, durMin),
    )
    add(
        "11 php start=unix sec",
        timeshiftPhp(base, username, password, streamId, startTimestampSec.toString(), durSec),
    )
    add(
        "A5 root timeshift.php UTC min",
        timeshiftPhpRoot(base, username, password, streamId, stUtc, durMin),
    )
    return trials
}

/**
 * Builds the catch-up trials for the stream host. When the portal base differs from the stream
 * host, the portal-host trials are interleaved with them by trial type.
 */
fun buildCatchupPlaybackTrials(
    portalBaseUrl: String,
    username: String,
    password: String,
    streamId: Int,
    startTimestampSec: Long,
    stopTimestampSec: Long,
    serverInfo: XtreamServerInfo?,
): List<CatchupPlaybackTrial> {
    // resolveStreamBaseUrl picks the stream host from the portal URL and server info; when its
    // result differs from portalBaseUrl, the portal host is tried as well.
    val base = resolveStreamBaseUrl(portalBaseUrl, serverInfo)
    // Epoch seconds are scaled to milliseconds for java.util.Date.
    val startDate = Date(startTimestampSec * 1_000)
    // For start 1000 and stop 1090, durSec is 90 and durMin is ceil(1.5) = 2. A stop at or before
    // the start is clamped to 1 second and therefore 1 minute.
    val durSec = max(1, (stopTimestampSec - startTimestampSec).toInt())
    val durMin = max(1, ceil(durSec / 60.0).toInt())
    val stUtc = xtreamStartToken(startDate, utc = true)
    val stLocal = xtreamStartToken(startDate, utc = false)
    val stIsoUtcHm = xtreamStartIsoDate(startDate, utc = true, withSeconds = false)
    val stIsoUtcHms = xtreamStartIsoDate(startDate, utc = true, withSeconds = true)
    val stIsoLocalHms = xtreamStartIsoDate(startDate, utc = false, withSeconds = true)
    // A missing or blank server timezone falls back to EpgApiConfig.EPG_REQUEST_TIMEZONE.
    // TimeZone.getTimeZone returns GMT for an ID it does not recognise.
    val tz = serverInfo?.timezone?.trim()?.takeIf { it.isNotEmpty() } ?: EpgApiConfig.EPG_REQUEST_TIMEZONE
    val epgTz = TimeZone.getTimeZone(tz)
    val stIsoEpgHms = xtreamStartIsoDate(startDate, epgTz, withSeconds = true)
    val stIsoEpgHm = xtreamStartIsoDate(startDate, epgTz, withSeconds = false)
    // Stream-host trials get an empty prefix, so their labels are also their type keys.
    val baseTrials = catchupHostTrials(
        username = username,
        password = password,
        streamId = streamId,
        startTimestampSec = startTimestampSec,
        durSec = durSec,
        durMin = durMin,
        stUtc = stUtc,
        stLocal = stLocal,
        stIsoUtcHm = stIsoUtcHm,
        stIsoUtcHms = stIsoUtcHms,
        stIsoLocalHms = stIsoLocalHms,
        stIsoEpgHms = stIsoEpgHms,
        stIsoEpgHm = stIsoEpgHm,
        host = base,
        prefix = "",
    )
    // A plain string comparison; when the resolved host equals the portal URL, only the single
    // stream-host list is returned.
    if (portalBaseUrl != base) {
        val portalTrials = catchupHostTrials(
            username = username,
            password = password,
            streamId = streamId,
            startTimestampSec = startTimestampSec,
            durSec = durSec,
            durMin = durMin,
            stUtc = stUtc,
            stLocal = stLocal,
            stIsoUtcHm = stIsoUtcHm,
            stIsoUtcHms = stIsoUtcHms,
            stIsoLocalHms = stIsoLocalHms,
            stIsoEpgHms = stIsoEpgHms,
            stIsoEpgHm = stIsoEpgHm,
            host = portalBaseUrl,
            prefix = "P-",
        )
        // Interleave by trial type: portal trial first, then the stream-host trial of the same type.
        return interleavePortalAndStreamTrials(portalTrials = portalTrials, streamTrials = baseTrials)
    }
    return baseTrials
}

/**
 * Forwards every argument to trialsForHost, renaming host to base and prefix to labelPrefix.
 */
private fun catchupHostTrials(
    username: String,
    password: String,
    streamId: Int,
    startTimestampSec: Long,
    durSec: Int,
    durMin: Int,
    stUtc: String,
    stLocal: String,
    stIsoUtcHm: String,
    stIsoUtcHms: String,
    stIsoLocalHms: String,
    stIsoEpgHms: String,
    stIsoEpgHm: String,
    host: String,
    prefix: String,
): List<CatchupPlaybackTrial> = trialsForHost(
    base = host,
    labelPrefix = prefix,
    username = username,
    password = password,
    streamId = streamId,
    startTimestampSec = startTimestampSec,
    durSec = durSec,
    durMin = durMin,
    stUtc = stUtc,
    stLocal = stLocal,
    stIsoUtcHm = stIsoUtcHm,
    stIsoUtcHms = stIsoUtcHms,
    stIsoLocalHms = stIsoLocalHms,
    stIsoEpgHms = stIsoEpgHms,
    stIsoEpgHm = stIsoEpgHm,
)

/** Trial type key: the label without its host prefix. */
fun catchupTrialTypeKey(label: String): String = label.removePrefix("P-")

/**
 * Type keys go into a LinkedHashSet: portal order first, then any stream-only types appended at
 * the end. For each key the portal trial is emitted before the stream trial, so portal [P-B2,
 * P-B1] and stream [B2, B1] give P-B2, B2, P-B1, B1.
 */
private fun interleavePortalAndStreamTrials(
    portalTrials: List<CatchupPlaybackTrial>,
    streamTrials: List<CatchupPlaybackTrial>,
): List<CatchupPlaybackTrial> {
    val portalByType = portalTrials.associateBy { catchupTrialTypeKey(it.label) }
    val streamByType = streamTrials.associateBy { catchupTrialTypeKey(it.label) }
    val types = LinkedHashSet<String>()
    portalTrials.forEach { types.add(catchupTrialTypeKey(it.label)) }
    streamTrials.forEach { types.add(catchupTrialTypeKey(it.label)) }
    val out = ArrayList<CatchupPlaybackTrial>()
    for (type in types) {
        portalByType[type]?.let(out::add)
        streamByType[type]?.let(out::add)
    }
    return out
}

/**
 * Returns the reordered list and the index to start from. An exact label match moves to the front
 * with index 0. Otherwise the first trial with the same type key moves to the front, so a stored
 * "P-A2 …" label still finds "A2 …" when no portal trials exist. With no preference or no match,
 * the order is kept and the index comes from preferredCatchupTrialIndex.
 */
fun applyCatchupTrialPreference(
    trials: List<CatchupPlaybackTrial>,
    preferredTrialLabel: String?,
): Pair<List<CatchupPlaybackTrial>, Int> {
    // An empty list returns index 0 even though no trial exists at that index.
    if (trials.isEmpty()) return trials to 0
    if (!preferredTrialLabel.isNullOrBlank()) {
        val exact = trials.indexOfFirst { it.label == preferredTrialLabel }
        // `to` binds more loosely than `+`, so the pair is (moved trial plus the rest, 0); the
        // remaining trials keep their relative order.
        if (exact >= 0) return listOf(trials[exact]) + trials.filterIndexed { i, _ -> i != exact } to 0
        val prefType = catchupTrialTypeKey(preferredTrialLabel)
        val byType = trials.indexOfFirst { catchupTrialTypeKey(it.label) == prefType }
        if (byType >= 0) {
            val reordered = listOf(trials[byType]) + trials.filterIndexed { i, _ -> i != byType }
            return reordered to 0
        }
    }
    return trials to preferredCatchupTrialIndex(trials)
}

/** All trials in order with the preferred route first. */
fun catchupPlaybackTrialsWithStartIndex(
    portalBaseUrl: String,
    username: String,
    password: String,
    streamId: Int,
    startTimestampSec: Long,
    stopTimestampSec: Long,
    serverInfo: XtreamServerInfo?,
    preferredTrialLabel: String? = null,
): Pair<List<CatchupPlaybackTrial>, Int> {
    // Builds the full trial list for the given window, then applies the label preference to it.
    val trials = buildCatchupPlaybackTrials(
        portalBaseUrl,
        username,
        password,
        streamId,
        startTimestampSec,
        stopTimestampSec,
        serverInfo,
    )
    return applyCatchupTrialPreference(trials, preferredTrialLabel)
}

/** Trials with the stop time taken from [extendedCatchupRequestStopSec]. */
fun buildExtendedCatchupPlaybackTrials(
    portalBaseUrl: String,
    username: String,
    password: String,
    streamId: Int,
    startTimestampSec: Long,
    serverInfo: XtreamServerInfo?,
    nowSec: Long = System.currentTimeMillis() / 1_000,
): List<CatchupPlaybackTrial> = buildCatchupPlaybackTrials(
    portalBaseUrl = portalBaseUrl,
    username = username,
    password = password,
    streamId = streamId,
    startTimestampSec = startTimestampSec,
    stopTimestampSec = extendedCatchupRequestStopSec(startTimestampSec, nowSec),
    serverInfo = serverInfo,
)

/** Same extended window as [buildExtendedCatchupPlaybackTrials], with the preferred route first. */
fun catchupExtendedPlaybackTrialsWithStartIndex(
    portalBaseUrl: String,
    username: String,
    password: String,
    streamId: Int,
    startTimestampSec: Long,
    serverInfo: XtreamServerInfo?,
    preferredTrialLabel: String? = null,
    nowSec: Long = System.currentTimeMillis() / 1_000,
): Pair<List<CatchupPlaybackTrial>, Int> {
    // nowSec is forwarded, so the caller's clock reading decides the extended stop time used for
    // every trial.
    val trials = buildExtendedCatchupPlaybackTrials(
        portalBaseUrl,
        username,
        password,
        streamId,
        startTimestampSec,
        serverInfo,
        nowSec,
    )
    return applyCatchupTrialPreference(trials, preferredTrialLabel)
}

/**
 * Index of the first trial matching the preferred label prefixes, checked in order; 0 if none match.
 */
fun preferredCatchupTrialIndex(trials: List<CatchupPlaybackTrial>): Int {
    // An empty list yields 0, matching applyCatchupTrialPreference.
    if (trials.isEmpty()) return 0
    trials.indexOfFirst { it.label.startsWith("") }.takeIf { it >= 0 }?.let { return it }
    trials.indexOfFirst { it.label.startsWith("") }.takeIf { it >= 0 }?.let { return it }
    trials.indexOfFirst { it.label.startsWith("P-F6 path") }.takeIf { it >= 0 }?.let { return it }
    trials.indexOfFirst { it.label.startsWith("F6 path") }.takeIf { it >= 0 }?.let { return it }
    trials.indexOfFirst { it.label.startsWith("") }.takeIf { it >= 0 }?.let { return it }
    trials.indexOfFirst { it.label.startsWith("L2 php ISO LOCAL") }.takeIf { it >= 0 }?.let { return it }
    trials.indexOfFirst { it.label.startsWith("") }.takeIf { it >= 0 }?.let { return it }
    trials.indexOfFirst { it.label.startsWith("") }.takeIf { it >= 0 }?.let { return it }
    // Reached only when no check above finds a match.
    return 0
}

/**
 * Reduces the trials to at most two; falls back to the preferred trial when the first match is missing.
 */
fun catchupTrialsA2Only(trials: List<CatchupPlaybackTrial>): List<CatchupPlaybackTrial> {
    // An empty list is returned as it is, before any index lookup.
    if (trials.isEmpty()) return trials
    val b2Idx = trials.indexOfFirst { it.label.startsWith("") || it.label.startsWith("") }
    val a2Idx = trials.indexOfFirst { it.label.startsWith("") || it.label.startsWith("") }
    // When both matches exist, the b2Idx trial comes first regardless of input positions. An a2Idx
    // match without a b2Idx match is not used; the single trial at preferredCatchupTrialIndex is
    // returned instead.
    return when {
        b2Idx >= 0 && a2Idx >= 0 -> listOf(trials[b2Idx], trials[a2Idx])
        b2Idx >= 0 -> listOf(trials[b2Idx])
        else -> listOf(trials[preferredCatchupTrialIndex(trials)])
    }
}
