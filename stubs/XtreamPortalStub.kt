// Stand-in for the Xtream Codes portal: a local HTTP server answering player_api.php (login, categories,
// live/VOD/series lists and info, short EPG, EPG table), xmltv.php, and live/movie/series/catch-up stream URLs
// with small generated audio streams (progressive MPEG-TS with ADTS AAC, or HLS over such segments).
// Everything is computed from portal-data.json and the current time; no files besides it are read.
// Only the JDK (com.sun.net.httpserver) and kotlinx.serialization.json are used.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import kotlinx.serialization.json.*
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.OutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Base64
import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * @param nowMillis wall clock (epoch ms) used for login times, EPG layout and archive windows.
 * @param liveClockMillis monotonic clock (ms) that moves the live HLS window (a test may pass its own).
 */
class XtreamPortalStub(
    dataFile: File = File("stubs/portal-data.json"),
    private val nowMillis: () -> Long = System::currentTimeMillis,
    private val liveClockMillis: () -> Long = { System.nanoTime() / 1_000_000 },
) {
    /** One programme of the generated schedule; [start]/[stop] are UTC unix seconds. */
    data class Programme(
        val streamId: Int, val channelId: String, val title: String, val description: String,
        val start: Long, val stop: Long,
    )

    private val data = Json.parseToJsonElement(dataFile.readText()).jsonObject
    private val account = data["account"]!!.jsonObject
    private val user = account.str("username")
    private val pass = account.str("password")
    private val zone = ZoneId.of(data["server"]?.jsonObject?.str("timezone")?.ifEmpty { null } ?: "Europe/Belgrade")
    private val live = data.list("live_streams")
    private val movies = data.list("movies")
    private val series = data.list("series")
    private val schedules = data["schedules"]!!.jsonObject.mapValues { (_, v) -> v.jsonArray.map { it.jsonObject } }
    private val episodes: Map<String, JsonObject> = series.flatMap { s ->
        s.list("seasons").flatMap { it.list("episodes") }
    }.associateBy { it.str("id") }

    private val log = CopyOnWriteArrayList<String>()
    private var server: HttpServer? = null
    private var executor: ExecutorService? = null
    private var liveStart = 0L

    /**
     * Start of the EPG grid: five minutes before this stand-in was made, on the minute. No programme
     * changes in the 25 minutes after that, so a run sees the same programmes on air throughout.
     */
    private val gridStart = nowMillis() / 60_000 * 60 - 300

    /** Path + query of every request received, in arrival order (thread-safe snapshot on iteration). */
    val requests: List<String> get() = log
    fun clearRequests() = log.clear()

    /** Stream paths answered 404, so a test can fail one URL (e.g. an episode's primary). */
    val refused: MutableSet<String> = java.util.concurrent.ConcurrentHashMap.newKeySet()

    /** Requests whose path + query contains a key are answered that many ms late (a slow portal). */
    val slow: MutableMap<String, Long> = java.util.concurrent.ConcurrentHashMap()
    val port: Int get() = server?.address?.port ?: error("XtreamPortalStub not started")
    val baseUrl: String get() = "http://127.0.0.1:$port"

    fun start(port: Int = 0): XtreamPortalStub {
        check(server == null) { "already started" }
        liveStart = liveClockMillis()
        val ex = Executors.newFixedThreadPool(4) { r -> Thread(r, "xtream-stub").apply { isDaemon = true } }
        server = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0).apply {
            setExecutor(ex)
            createContext("/") { handle(it) }
            start()
        }
        executor = ex
        return this
    }

    fun stop() {
        server?.stop(0)
        executor?.shutdownNow()
        server = null
        executor = null
    }

    // ------------------------------------------------------------------ request dispatch

    private fun handle(ex: HttpExchange) {
        log += ex.requestURI.toString()
        try {
            slow.entries.firstOrNull { it.key in ex.requestURI.toString() }?.let { Thread.sleep(it.value) }
            val path = ex.requestURI.path
            val q = parseQuery(ex.requestURI.rawQuery)
            when (path) {
                "/player_api.php" -> api(ex, q)
                "/xmltv.php" -> if (authed(q)) send(ex, 200, "application/xml", xmltv().toByteArray())
                    else send(ex, 401, "text/plain", ByteArray(0))
                else -> media(ex, path, q)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            runCatching { send(ex, 500, "text/plain", e.toString().toByteArray()) }
        } finally {
            ex.close()
        }
    }

    private fun authed(q: Map<String, String>) = q["username"] == user && q["password"] == pass
    private fun nowSecs() = nowMillis() / 1000

    // ------------------------------------------------------------------ player_api.php

    private fun api(ex: HttpExchange, q: Map<String, String>) {
        val action = q["action"]?.ifEmpty { null }
        if (!authed(q)) {
            val denied = buildJsonObject { putJsonObject("user_info") { put("auth", 0) } }
            return json(ex, if (action == null) 200 else 401, denied)
        }
        val cat = q["category_id"]?.ifEmpty { null }
        fun List<JsonObject>.inCat() = withIndex().filter { cat == null || it.value.str("category_id") == cat }
        val now = nowSecs()
        val body: JsonElement = when (action) {
            null -> login(now)
            "get_live_categories" -> categories("live_categories")
            "get_vod_categories" -> categories("vod_categories")
            "get_series_categories" -> categories("series_categories")
            "get_live_streams" -> JsonArray(live.inCat().map { (i, s) -> liveJson(i + 1, s) })
            "get_vod_streams" -> JsonArray(movies.inCat().map { (i, m) -> movieJson(i + 1, m) })
            "get_series" -> JsonArray(series.inCat().map { (i, s) -> seriesJson(i + 1, s) })
            "get_vod_info" -> movies.find { it.str("stream_id") == q["vod_id"] }?.let(::vodInfo)
                ?: return json(ex, 404, JsonObject(emptyMap()))
            "get_series_info" -> series.find { it.str("series_id") == q["series_id"] }?.let(::seriesInfo)
                ?: return json(ex, 404, JsonObject(emptyMap()))
            "get_short_epg" -> {
                val limit = q["limit"]?.toIntOrNull() ?: 4
                epgListings(q["stream_id"], now) { p -> p.stop > now }.let { JsonArray(it.take(limit)) }
            }
            "get_simple_data_table" -> JsonArray(epgListings(q["stream_id"], now) { true })
            else -> JsonArray(emptyList())
        }
        json(ex, 200, if (action == "get_short_epg" || action == "get_simple_data_table")
            buildJsonObject { put("epg_listings", body) } else body)
    }

    private fun login(now: Long) = buildJsonObject {
        putJsonObject("user_info") {
            put("username", user); put("password", pass); put("message", ""); put("auth", 1)
            put("status", account.str("status", "Active"))
            put("exp_date", (now + account.long("expires_in_days") * 86400).toString())
            // active_cons is always reported as "0", whereas a real portal reports how many
            // connections the account currently has open, so a client that checks it against
            // max_connections never sees the limit reached here.
            put("is_trial", account.str("is_trial", "0")); put("active_cons", "0")
            put("created_at", (now - account.long("created_days_ago") * 86400).toString())
            put("max_connections", account.str("max_connections", "1"))
            put("allowed_output_formats", account["allowed_output_formats"] ?: JsonArray(emptyList()))
        }
        putJsonObject("server_info") {
            put("url", "127.0.0.1"); put("port", port.toString()); put("https_port", "")
            put("server_protocol", "http"); put("rtmp_port", ""); put("timezone", zone.id)
            put("timestamp_now", now); put("time_now", localTime(now))
        }
    }

    private fun categories(key: String) = JsonArray(data.list(key).map { c ->
        buildJsonObject { copy(c, "category_id", "category_name"); put("parent_id", 0) }
    })

    private fun liveJson(num: Int, s: JsonObject) = buildJsonObject {
        put("num", num); put("name", s.str("name")); put("stream_type", s.str("stream_type", "live"))
        put("stream_id", s.long("stream_id")); copy(s, "stream_icon", "epg_channel_id", "added")
        put("is_adult", s.str("is_adult", "0")); put("category_id", s.str("category_id"))
        putJsonArray("category_ids") { add(s.long("category_id")) }
        put("custom_sid", ""); put("tv_archive", s.long("tv_archive")); put("direct_source", "")
        put("tv_archive_duration", s.long("tv_archive_duration"))
    }

    private fun movieJson(num: Int, m: JsonObject) = buildJsonObject {
        put("num", num); put("name", m.str("name")); put("stream_type", "movie"); put("stream_id", m.long("stream_id"))
        copy(m, "stream_icon", "rating"); put("rating_5based", rating5(m)); copy(m, "added")
        put("is_adult", "0"); put("category_id", m.str("category_id"))
        put("container_extension", m.str("container_extension", "mp4")); put("custom_sid", "")
        put("direct_source", directSource(m))
    }

    /** A direct_source given as a path in the data is served by this stand-in under /direct/. */
    private fun directSource(m: JsonObject) = m.str("direct_source").let { if (it.startsWith("/")) baseUrl + it else it }

    private fun vodInfo(m: JsonObject) = buildJsonObject {
        putJsonObject("info") {
            put("name", m.str("name")); put("movie_image", m.str("stream_icon"))
            copy(m, "plot", "genre", "releasedate", "cast", "director", "rating")
            put("duration_secs", m.long("duration_secs")); put("duration", hms(m.long("duration_secs")))
        }
        putJsonObject("movie_data") {
            put("stream_id", m.long("stream_id")); copy(m, "name", "added", "category_id")
            put("container_extension", m.str("container_extension", "mp4")); put("custom_sid", "")
            put("direct_source", directSource(m))
        }
    }

    private fun seriesJson(num: Int, s: JsonObject) = buildJsonObject {
        put("num", num); put("name", s.str("name")); put("series_id", s.long("series_id"))
        copy(s, "cover", "plot", "cast", "director", "genre", "releaseDate", "last_modified", "rating")
        put("rating_5based", rating5(s)); put("backdrop_path", s["backdrop_path"] ?: JsonArray(emptyList()))
        // episode_run_time is always "25" here, whatever the series data holds, while a real
        // portal reports each series' own run time.
        put("episode_run_time", "25"); put("category_id", s.str("category_id"))
    }

    private fun seriesInfo(s: JsonObject) = buildJsonObject {
        val seasons = s.list("seasons")
        putJsonArray("seasons") {
            for (se in seasons) addJsonObject {
                copy(se, "air_date", "name"); put("episode_count", se.list("episodes").size)
                put("id", se.long("season_number")); put("overview", ""); put("season_number", se.long("season_number"))
                put("cover", s.str("cover")); put("cover_big", s.str("cover"))
            }
        }
        putJsonObject("info") {
            copy(s, "name", "cover", "plot", "cast", "director", "genre", "releaseDate", "rating")
            put("rating_5based", rating5(s)); put("backdrop_path", s["backdrop_path"] ?: JsonArray(emptyList()))
            copy(s, "last_modified", "category_id"); put("episode_run_time", "25")
        }
        putJsonObject("episodes") {
            for (se in seasons) putJsonArray(se.str("season_number")) {
                for (e in se.list("episodes")) addJsonObject {
                    put("id", e.str("id")); put("episode_num", e.long("episode_num")); put("title", e.str("title"))
                    put("container_extension", e.str("container_extension", "mp4"))
                    put("season", se.long("season_number")); put("custom_sid", ""); put("direct_source", "")
                    put("added", s.str("last_modified"))
                    putJsonObject("info") {
                        put("duration_secs", episodeSecs(e)); put("duration", hms(episodeSecs(e)))
                        put("plot", e.str("plot")); put("movie_image", s.str("cover"))
                    }
                }
            }
        }
    }

    private fun rating5(o: JsonObject) =
        (o["rating_5based"] as? JsonPrimitive)?.doubleOrNull ?: ((o.str("rating").toDoubleOrNull() ?: 0.0) / 2)

    private fun episodeSecs(e: JsonObject) = e.long("duration_secs").takeIf { it > 0 } ?: 1500L

    // ------------------------------------------------------------------ EPG

    /**
     * Programmes of [streamId] overlapping [now - 3 days, now + 1 day]. Each channel cycles its named schedule
     * (field "schedule", default "general") from [gridStart], shifted by half an hour per channel position,
     * so programme boundaries lie on a half-hour grid. Channels without epg_channel_id have none.
     */
    fun schedule(streamId: Int, now: Long = nowSecs()): List<Programme> {
        val idx = live.indexOfFirst { it.long("stream_id") == streamId.toLong() }
        if (idx < 0) return emptyList()
        val ch = live[idx]
        val epgId = ch.str("epg_channel_id")
        val items = schedules[ch.str("schedule", "general")] ?: schedules.values.first()
        val cycle = items.sumOf { it.long("minutes") * 60 }
        if (epgId.isEmpty() || cycle <= 0) return emptyList()
        val from = now - 3 * 86400
        val to = now + 86400
        val anchor = Math.floorMod(gridStart + idx * 1800L, cycle)
        var t = anchor + Math.floorDiv(from - anchor, cycle) * cycle
        val out = ArrayList<Programme>()
        while (t < to) for (p in items) {
            val end = t + p.long("minutes") * 60
            if (end > from && t < to) out += Programme(streamId, epgId, p.str("title"), p.str("description"), t, end)
            t = end
        }
        return out
    }

    private fun epgListings(streamId: String?, now: Long, keep: (Programme) -> Boolean): List<JsonObject> {
        val id = streamId?.toIntOrNull() ?: return emptyList()
        val ch = live.find { it.long("stream_id") == id.toLong() } ?: return emptyList()
        val archiveFrom = if (ch.long("tv_archive") == 1L) now - ch.long("tv_archive_duration") * 86400 else Long.MAX_VALUE
        return schedule(id, now).filter(keep).map { p ->
            buildJsonObject {
                put("id", "${p.streamId}${p.start}"); put("epg_id", "1"); put("title", b64(p.title)); put("lang", "")
                put("start", localTime(p.start)); put("end", localTime(p.stop)); put("description", b64(p.description))
                put("channel_id", p.channelId); put("start_timestamp", p.start.toString())
                put("stop_timestamp", p.stop.toString()); put("stream_id", p.streamId.toString())
                put("now_playing", if (now in p.start until p.stop) 1 else 0)
                put("has_archive", if (p.stop <= now && p.start >= archiveFrom) 1 else 0)
            }
        }
    }

    private fun xmltv(): String {
        val now = nowSecs()
        val fmt = DateTimeFormatter.ofPattern("yyyyMMddHHmmss Z", Locale.ROOT)
        fun t(s: Long) = fmt.format(Instant.ofEpochSecond(s).atZone(zone))
        val sb = StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<tv generator-info-name=\"XtreamPortalStub\">\n")
        val channels = live.filter { it.str("epg_channel_id").isNotEmpty() }
        for (c in channels) sb.append("  <channel id=\"${xml(c.str("epg_channel_id"))}\"><display-name>")
            .append(xml(c.str("name"))).append("</display-name></channel>\n")
        for (c in channels) for (p in schedule(c.long("stream_id").toInt(), now)) {
            sb.append("  <programme start=\"${t(p.start)}\" stop=\"${t(p.stop)}\" channel=\"${xml(p.channelId)}\">")
                .append("<title>${xml(p.title)}</title><desc>${xml(p.description)}</desc></programme>\n")
        }
        return sb.append("</tv>\n").toString()
    }

    // ------------------------------------------------------------------ stream URLs

    /** What a stream URL points at; [seconds] = 0 for live. [kind] is also the segment URL's kind. */
    private data class Media(val kind: String, val id: String, val seconds: Long)

    private fun media(ex: HttpExchange, path: String, q: Map<String, String>) {
        val seg = path.trim('/').split('/')
        val last = seg.last()
        val ext = last.substringAfterLast('.', "")
        val name = last.substringBeforeLast('.')
        fun ok(u: String, p: String) = u == user && p == pass
        if (seg[0] == "seg" && seg.size == 4 && ext == "ts") return segment(ex, seg[1], seg[2], name.toLongOrNull())
        val m: Media? = when {
            seg[0] == "live" && seg.size == 4 && ok(seg[1], seg[2]) -> liveMedia(name)
            seg[0] == "movie" && seg.size == 4 && ok(seg[1], seg[2]) || seg[0] == "direct" && seg.size == 2 -> movies.find { it.str("stream_id") == name }
                ?.let { Media("movie", name, it.long("duration_secs").takeIf { d -> d > 0 } ?: 5400) }
            seg[0] == "series" && seg.size == 4 && ok(seg[1], seg[2]) ->
                episodes[name]?.let { Media("series", name, episodeSecs(it)) }
            path == "/streaming/timeshift.php" || path == "/timeshift.php" || path == "/streaming/timeshift_alt.php" ->
                if (authed(q)) catchup(q["stream"], q["start"], q["duration"]) else null
            seg[0] == "timeshift" && seg.size == 6 && ok(seg[1], seg[2]) -> catchup(name, seg[4], seg[3])
            seg[0] == "streaming" && seg.size == 7 && seg[1] == "timeshift" && ok(seg[2], seg[3]) ->
                catchup(name, seg[5], seg[4])
            seg[0] == "timeshift" && seg.size == 4 -> catchup(seg[1], seg[2], name)
            seg.size == 3 && ok(seg[0], seg[1]) -> liveMedia(name)
            else -> null
        }
        when {
            m == null || path in refused -> send(ex, 404, "text/plain", ByteArray(0))
            ext == "m3u8" -> send(ex, 200, "application/vnd.apple.mpegurl", playlist(m).toByteArray())
            else -> {
                val frames = if (m.seconds > 0) TsGen.framesFor(m.seconds) else LIVE_FRAMES
                sendRanged(ex, if (ext.isEmpty()) "application/octet-stream" else "video/mp2t", TsGen.size(frames)) { out, a, b ->
                    TsGen.write(out, frames, a, b)
                }
            }
        }
    }

    private fun liveMedia(id: String) = live.find { it.str("stream_id") == id }?.let { Media("live", id, 0) }

    private val startFormats = listOf("yyyy-MM-dd:HH-mm-ss", "yyyy-MM-dd:HH-mm", "yyyyMMdd:HH-mm-ss")
        .map { DateTimeFormatter.ofPattern(it, Locale.ROOT) }

    /**
     * Catch-up of an archive channel: start as YYYY-MM-DD:HH-MM[-SS] or YYYYMMDD:HH-MM-SS (panel zone). The archive holds
     * the channel's last tv_archive_duration days up to now: a start outside them is refused (404, as a portal answers
     * an archive it does not have), and the answer lasts the asked minutes but ends at now.
     */
    private fun catchup(id: String?, start: String?, minutes: String?): Media? {
        val ch = live.find { it.str("stream_id") == id && it.long("tv_archive") == 1L } ?: return null
        val dur = minutes?.toLongOrNull()?.takeIf { it in 1..24 * 60 } ?: return null
        val from = startFormats.firstNotNullOfOrNull { f -> runCatching { LocalDateTime.parse(start ?: "", f) }.getOrNull() }
            ?.atZone(zone)?.toEpochSecond() ?: return null
        val now = nowSecs()
        if (from >= now || from < now - ch.long("tv_archive_duration") * 86400) return null
        return Media("catchup", ch.str("stream_id"), minOf(dur * 60, now - from))
    }

    private fun playlist(m: Media): String {
        val vod = m.seconds > 0
        val first = if (vod) 0 else (liveClockMillis() - liveStart) / (SEG_SECS * 1000)
        val count = if (vod) (m.seconds + SEG_SECS - 1) / SEG_SECS else 5
        val sb = StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:$SEG_SECS\n#EXT-X-MEDIA-SEQUENCE:$first\n")
        if (vod) sb.append("#EXT-X-PLAYLIST-TYPE:VOD\n")
        for (i in first until first + count) {
            val len = if (vod && i == count - 1) m.seconds - SEG_SECS * (count - 1) else SEG_SECS
            sb.append("#EXTINF:$len.000,\n/seg/${m.kind}/${m.id}/$i.ts\n")
        }
        if (vod) sb.append("#EXT-X-ENDLIST\n")
        return sb.toString()
    }

    /** Segment [index] of an item: AAC frames [index*2 s, (index+1)*2 s), cut at the item's end for VOD. */
    private fun segment(ex: HttpExchange, kind: String, id: String, index: Long?) {
        val seconds: Long? = when (kind) {
            "live" -> liveMedia(id)?.let { 0L }
            "catchup" -> live.find { it.str("stream_id") == id && it.long("tv_archive") == 1L }?.let { 0L }
            "movie" -> movies.find { it.str("stream_id") == id }?.let { it.long("duration_secs").takeIf { d -> d > 0 } ?: 5400 }
            "series" -> episodes[id]?.let(::episodeSecs)
            else -> null
        }
        if (seconds == null || index == null || index < 0 || (seconds > 0 && index * SEG_SECS >= seconds)) {
            return send(ex, 404, "text/plain", ByteArray(0))
        }
        fun frameAt(sec: Long) = sec * SAMPLE_RATE / SAMPLES_PER_FRAME
        val firstFrame = frameAt(index * SEG_SECS)
        val endFrame = if (seconds > 0 && (index + 1) * SEG_SECS >= seconds)
            (seconds * SAMPLE_RATE + SAMPLES_PER_FRAME - 1) / SAMPLES_PER_FRAME else frameAt((index + 1) * SEG_SECS)
        sendRanged(ex, "video/mp2t", TsGen.mpegTsAdts(firstFrame, (endFrame - firstFrame).toInt()))
    }

    // ------------------------------------------------------------------ HTTP helpers

    private fun json(ex: HttpExchange, code: Int, body: JsonElement) =
        send(ex, code, "application/json", body.toString().toByteArray())

    private fun sendRanged(ex: HttpExchange, type: String, body: ByteArray) =
        sendRanged(ex, type, body.size.toLong()) { out, a, b -> out.write(body, a.toInt(), (b - a + 1).toInt()) }

    /** Answers a body of [size] bytes, or the asked Range of it; [write] makes bytes first..last as they are sent. */
    private fun sendRanged(ex: HttpExchange, type: String, size: Long, write: (OutputStream, Long, Long) -> Unit) {
        ex.responseHeaders["Accept-Ranges"] = "bytes"
        val range = ex.requestHeaders.getFirst("Range")?.removePrefix("bytes=")?.split('-')
        if (range == null || range.size != 2) return send(ex, 200, type, size) { write(it, 0, size - 1) }
        val (a, b) = range.map { it.trim().toLongOrNull() }
        val start = a ?: (size - (b ?: 0)).coerceAtLeast(0)
        val end = if (a == null || b == null) size - 1 else minOf(b, size - 1)
        if (start >= size || start > end) {
            ex.responseHeaders["Content-Range"] = "bytes */$size"
            return send(ex, 416, type, ByteArray(0))
        }
        ex.responseHeaders["Content-Range"] = "bytes $start-$end/$size"
        send(ex, 206, type, end - start + 1) { write(it, start, end) }
    }

    private fun send(ex: HttpExchange, code: Int, type: String, body: ByteArray) =
        send(ex, code, type, body.size.toLong()) { it.write(body) }

    private fun send(ex: HttpExchange, code: Int, type: String, length: Long, write: (OutputStream) -> Unit) {
        ex.responseHeaders["Content-Type"] = type
        if (ex.requestMethod == "HEAD") {
            ex.responseHeaders["Content-Length"] = length.toString()
            return ex.sendResponseHeaders(code, -1)
        }
        ex.sendResponseHeaders(code, if (length == 0L) -1 else length)
        try {
            ex.responseBody.use(write)
        } catch (_: IOException) { // client went away early (normal for players)
        }
    }

    private fun parseQuery(raw: String?): Map<String, String> = raw.orEmpty().split('&').filter { it.isNotEmpty() }
        .associate { kv -> kv.substringBefore('=').dec() to kv.substringAfter('=', "").dec() }

    private fun String.dec() = URLDecoder.decode(this, Charsets.UTF_8)
    private fun localTime(s: Long) = LOCAL.format(Instant.ofEpochSecond(s).atZone(zone))

    private companion object {
        const val SEG_SECS = 2L
        const val SAMPLE_RATE = 44100L
        const val SAMPLES_PER_FRAME = 1024L

        /** A live stream URL's progressive answer: 60 s of AAC frames (an endless body never gets READY without a decoder). */
        const val LIVE_FRAMES = 60L * SAMPLE_RATE / SAMPLES_PER_FRAME
        val LOCAL: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss", Locale.ROOT)

        fun JsonObject.str(k: String, d: String = "") = (this[k] as? JsonPrimitive)?.contentOrNull ?: d
        fun JsonObject.long(k: String) = (this[k] as? JsonPrimitive)?.content?.toDoubleOrNull()?.toLong() ?: 0L
        fun JsonObject.list(k: String) = (this[k] as? JsonArray)?.map { it.jsonObject } ?: emptyList()
        fun JsonObjectBuilder.copy(src: JsonObject, vararg keys: String) {
            for (k in keys) put(k, src[k] ?: JsonPrimitive(""))
        }
        fun b64(s: String): String = Base64.getEncoder().encodeToString(s.toByteArray(Charsets.UTF_8))
        fun hms(s: Long) = "%02d:%02d:%02d".format(Locale.ROOT, s / 3600, s / 60 % 60, s % 60)
        fun xml(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
    }
}

/**
 * MPEG-TS carrying ADTS AAC-LC (44.1 kHz stereo silence): PAT + PMT (stream_type 0x0F, with MPEG-2 CRC32),
 * PES packets of 4 frames with PTS, PCR on the audio PID, PAT/PMT repeated every 80 frames. PTS is continuous
 * across calls given the global frame index, so consecutive HLS segments join up.
 */
private object TsGen {
    private const val PMT_PID = 0x1000
    private const val AUDIO_PID = 0x100
    private const val CHUNK = 1280L
    private val SILENT = byteArrayOf(0x21, 0x00, 0x49, 0x90.toByte(), 0x02, 0x19, 0x00, 0x23, 0x80.toByte())
    private val ADTS: ByteArray = run {
        val len = 7 + SILENT.size
        byteArrayOf(0xFF.toByte(), 0xF1.toByte(), ((1 shl 6) or (4 shl 2)).toByte(), ((2 shl 6) or (len shr 11 and 3)).toByte(),
            (len shr 3 and 0xFF).toByte(), ((len and 7) shl 5 or 0x1F).toByte(), 0xFC.toByte()) + SILENT
    }
    private val PAT = section(0x00, intArrayOf(0x00, 0x01, 0xC1, 0, 0, 0x00, 0x01, 0xE0 or (PMT_PID shr 8), PMT_PID and 0xFF))
    private val PMT = section(0x02, intArrayOf(0x00, 0x01, 0xC1, 0, 0, 0xE0 or (AUDIO_PID shr 8), AUDIO_PID and 0xFF,
        0xF0, 0x00, 0x0F, 0xE0 or (AUDIO_PID shr 8), AUDIO_PID and 0xFF, 0xF0, 0x00))

    /** AAC frames of [seconds]: up to the PES that starts at or after it, so its PCR (the player's duration) is not short. */
    fun framesFor(seconds: Long) = ((seconds * 44100 + 1023) / 1024 + 3) / 4 * 4 + 1

    /** Byte size of mpegTsAdts(0, [frames]): a PAT and a PMT packet per 80 frames, one packet per PES of up to 4 frames. */
    fun size(frames: Long) = 188 * (2 * ((frames + 79) / 80) + (frames + 3) / 4)

    /**
     * Writes bytes [from]..[to] of mpegTsAdts(0, [frames]) without holding it whole: every [CHUNK] frames (16 PAT/PMT
     * pairs, 320 PES) all continuity counters are back at 0, so each chunk is made alone and cut to the range.
     */
    fun write(out: OutputStream, frames: Long, from: Long, to: Long) {
        val chunkSize = size(CHUNK)
        var c = from / chunkSize
        while (c * chunkSize <= to) {
            val bytes = mpegTsAdts(c * CHUNK, minOf(CHUNK, frames - c * CHUNK).toInt())
            val a = (from - c * chunkSize).coerceAtLeast(0).toInt()
            out.write(bytes, a, (minOf(to - c * chunkSize + 1, bytes.size.toLong()) - a).toInt())
            c++
        }
    }

    fun mpegTsAdts(firstFrame: Long, frames: Int): ByteArray {
        val w = Writer()
        var i = 0
        while (i < frames) {
            if (i % 80 == 0) { w.write(0, byteArrayOf(0) + PAT, -1); w.write(PMT_PID, byteArrayOf(0) + PMT, -1) }
            val n = minOf(4, frames - i)
            val pts = 90_000L * (firstFrame + i) * 1024 / 44100 + 126_000
            w.write(AUDIO_PID, pes(pts, ByteArray(n * ADTS.size) { ADTS[it % ADTS.size] }), pts - 9000)
            i += 4
        }
        return w.out.toByteArray()
    }

    /** PSI section with section_syntax 1: table_id, length, [body], CRC32. */
    private fun section(tableId: Int, body: IntArray): ByteArray {
        val len = body.size + 4
        val s = byteArrayOf(tableId.toByte(), (0xB0 or (len shr 8)).toByte(), len.toByte()) + ByteArray(body.size) { body[it].toByte() }
        var crc = -1
        for (b in s) {
            crc = crc xor ((b.toInt() and 0xFF) shl 24)
            repeat(8) { crc = if (crc < 0) (crc shl 1) xor 0x04C11DB7 else crc shl 1 }
        }
        return s + byteArrayOf((crc ushr 24).toByte(), (crc ushr 16).toByte(), (crc ushr 8).toByte(), crc.toByte())
    }

    private fun pes(pts: Long, es: ByteArray): ByteArray {
        val len = 8 + es.size
        return byteArrayOf(0, 0, 1, 0xC0.toByte(), (len shr 8).toByte(), len.toByte(), 0x80.toByte(), 0x80.toByte(), 5,
            (0x21L or (pts shr 29 and 0x0E)).toByte(), (pts shr 22).toByte(), ((pts shr 14 and 0xFE) or 1).toByte(),
            (pts shr 7).toByte(), ((pts shl 1 and 0xFE) or 1).toByte()) + es
    }

    private class Writer {
        val out = ByteArrayOutputStream()
        private val cc = IntArray(0x2000)

        /** Splits [data] into 188-byte packets; PCR (if [pcrBase] >= 0) and stuffing go in the adaptation field. */
        fun write(pid: Int, data: ByteArray, pcrBase: Long) {
            var pos = 0
            var first = true
            while (pos < data.size) {
                val pkt = ByteArray(188)
                pkt[0] = 0x47
                pkt[1] = ((if (first) 0x40 else 0) or (pid shr 8 and 0x1F)).toByte()
                pkt[2] = pid.toByte()
                val pcr = first && pcrBase >= 0
                val remaining = data.size - pos
                val afMin = if (pcr) 8 else 0
                val afLen = if (remaining >= 184 - afMin) afMin else 184 - remaining
                val n = minOf(remaining, 184 - afLen)
                pkt[3] = ((if (afLen > 0) 0x30 else 0x10) or cc[pid]).toByte()
                cc[pid] = (cc[pid] + 1) and 0x0F
                var i = 4
                if (afLen > 0) {
                    pkt[i++] = (afLen - 1).toByte()
                    if (afLen > 1) {
                        pkt[i++] = if (pcr) 0x10 else 0x00
                        if (pcr) {
                            val b = pcrBase and 0x1FFFFFFFFL
                            for (sh in intArrayOf(25, 17, 9, 1)) pkt[i++] = (b shr sh).toByte()
                            pkt[i++] = (((b and 1) shl 7) or 0x7E).toByte()
                            pkt[i++] = 0
                        }
                        while (i < 4 + afLen) pkt[i++] = 0xFF.toByte()
                    }
                }
                System.arraycopy(data, pos, pkt, i, n)
                pos += n
                first = false
                out.write(pkt)
            }
        }
    }
}

/** Runs the stand-in: `XtreamPortalStubKt [port=8090] [data file=stubs/portal-data.json]`. */
fun main(args: Array<String>) {
    val port = args.getOrNull(0)?.toIntOrNull() ?: 8090
    val file = File(args.getOrNull(1) ?: "stubs/portal-data.json")
    val stub = XtreamPortalStub(file).start(port)
    println(stub.baseUrl)
    CountDownLatch(1).await()
}
