/*
 * Caches electronic programme guide entries in a local SQLite database, keyed by a portal
 * fingerprint string and a stream id. Rows arrive two ways: a channel's short EPG from the Xtream
 * API, written through putListings with replace-on-conflict, or a bulk XMLTV download whose
 * programmes are matched to stream ids through buildXmlTvChannelMap and written in batches. The
 * bulk import replaces all of a portal's rows in one outer transaction and records an epg_meta
 * row. Each suspend method runs its blocking twin on Dispatchers.IO, and the blocking methods
 * catch their own failures, returning 0, an empty list or nothing.
 */
package com.valtenix.tv.epg

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import com.valtenix.shared.model.UserSession
import com.valtenix.shared.model.XtreamEpgListing
import com.valtenix.shared.model.XtreamLiveStream
import com.valtenix.shared.network.XtreamApiClient
import com.valtenix.shared.network.buildXmlTvUrl
import com.valtenix.shared.network.epgRequestTimezone
import com.valtenix.tv.liveCatalogFingerprint
import java.time.ZoneId
import java.time.ZoneOffset
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/** Local SQLite cache for Xtream EPG listings keyed by portal + stream. */
class TvEpgRepository(
    context: Context,
    private val okHttpClient: OkHttpClient = defaultClient(),
) {
    /**
     * The database and the Xtream client are created per repository instance, and both get their
     * connections through the properties and client declared here.
     */
    private val dbHelper = TvEpgDatabase(context)
    /**
     * Built on the same OkHttpClient as the XMLTV download, so the timeouts set in defaultClient
     * also apply to short EPG requests.
     */
    private val api = XtreamApiClient(okHttpClient)

    suspend fun countProgrammes(portalFp: String, streamId: Int): Int = withContext(Dispatchers.IO) {
        countProgrammesBlocking(portalFp, streamId)
    }

    /**
     * Any exception while querying yields 0, so a caller cannot tell a failed read from a stream
     * with no cached programmes.
     */
    fun countProgrammesBlocking(portalFp: String, streamId: Int): Int =
        runCatching {
            readableDatabase.rawQuery(
                "SELECT COUNT(*) FROM epg_programme WHERE portal_fp = ? AND stream_id = ?",
                arrayOf(portalFp, streamId.toString()),
            ).use { cursor ->
                if (cursor.moveToFirst()) cursor.getInt(0) else 0
            }
        }.getOrDefault(0)

    suspend fun getListings(
        portalFp: String,
        streamId: Int,
        limit: Int? = null,
    ): List<XtreamEpgListing> = withContext(Dispatchers.IO) {
        getListingsBlocking(portalFp, streamId, limit)
    }

    /**
     * A null limit adds no LIMIT clause. Because limit is an Int, appending it to the SQL cannot
     * add arbitrary text to the query.
     */
    fun getListingsBlocking(
        portalFp: String,
        streamId: Int,
        limit: Int? = null,
    ): List<XtreamEpgListing> =
        runCatching {
            // Column order here fixes the cursor indexes read below: 0 title, 1 description, 2
            // start_ts, 3 stop_ts.
            val sql = StringBuilder(
                "SELECT title, description, start_ts, stop_ts FROM epg_programme " +
                    "WHERE portal_fp = ? AND stream_id = ? ORDER BY start_ts ASC",
            )
            if (limit != null) {
                sql.append(" LIMIT $limit")
            }
            readableDatabase.rawQuery(
                sql.toString(),
                arrayOf(portalFp, streamId.toString()),
            ).use { cursor ->
                val out = ArrayList<XtreamEpgListing>()
                while (cursor.moveToNext()) {
                    // The timestamps are stored as longs, and the listing's start and end strings
                    // are only their decimal text, not formatted times.
                    val start = cursor.getLong(2)
                    val stop = cursor.getLong(3)
                    out.add(
                        XtreamEpgListing(
                            title = cursor.getString(0),
                            description = cursor.getString(1),
                            start = start.toString(),
                            end = stop.toString(),
                            stream_id = streamId.toString(),
                            start_timestamp = start,
                            stop_timestamp = stop,
                        ),
                    )
                }
                out
            }
        }.getOrElse { emptyList() }

    suspend fun putListings(
        portalFp: String,
        streamId: Int,
        listings: List<XtreamEpgListing>,
    ) {
        withContext(Dispatchers.IO) {
            putListingsBlocking(portalFp, streamId, listings)
        }
    }

    fun putListingsBlocking(
        portalFp: String,
        streamId: Int,
        listings: List<XtreamEpgListing>,
    ) {
        // An empty input returns before a writable database is opened.
        if (listings.isEmpty()) return
        runCatching {
            val db = writableDatabase
            // All listings go in one transaction, so an exception on any insert skips
            // setTransactionSuccessful and rolls the whole call back; runCatching then drops the
            // error.
            db.beginTransaction()
            try {
                listings.forEach { listing ->
                    insertProgramme(db, portalFp, streamId, listing)
                }
                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
            }
        }
    }

    /** Fetches [channel]'s short EPG from the portal and stores it under [portalFp]. */
    suspend fun fetchShortEpg(
        session: UserSession,
        portalFp: String,
        channel: XtreamLiveStream,
    ): List<XtreamEpgListing> {
        // Errors from the API call reach the caller, but a failed store is dropped silently by
        // putListingsBlocking. The returned list is the portal's list as received, including
        // entries that insertProgramme skips.
        val listings = api.getShortEpg(session, channel.stream_id.toString()).epg_listings
        putListings(portalFp, channel.stream_id, listings)
        return listings
    }

    suspend fun clearPortal(portalFp: String) {
        withContext(Dispatchers.IO) {
            clearPortalBlocking(portalFp)
        }
    }

    /**
     * The two deletes share no transaction, so if the second one throws, the programme rows stay
     * deleted while the meta row remains.
     */
    fun clearPortalBlocking(portalFp: String) {
        runCatching {
            val db = writableDatabase
            db.delete("epg_programme", "portal_fp = ?", arrayOf(portalFp))
            db.delete("epg_meta", "portal_fp = ?", arrayOf(portalFp))
        }
    }

    /**
     * Downloads XMLTV for the portal and stores programmes for [channels].
     * Returns false if the feed is missing or the import fails.
     */
    suspend fun importXmlTv(
        session: UserSession,
        channels: List<XtreamLiveStream>,
        onProgress: (processed: Int, total: Int) -> Unit = { _, _ -> },
    ): Boolean = withContext(Dispatchers.IO) {
        // The fingerprint is derived from the session here, whereas every other method takes
        // portalFp from its caller.
        val portalFp = liveCatalogFingerprint(session)
        // Keeps total at 1 or more, so an empty channel list reports progress as (0, 1) rather
        // than (0, 0).
        val total = channels.size.coerceAtLeast(1)
        onProgress(0, total)

        val url = buildXmlTvUrl(session)
        val request = Request.Builder()
            .url(url)
            .get()
            .build()

        runCatching {
            okHttpClient.newCall(request).execute().use { response ->
                if (!response.isSuccessful) return@withContext false
                val body = response.body ?: return@withContext false
                val input = body.byteStream()

                val channelByXmltv = buildXmlTvChannelMap(channels)
                // Counts, per stream id, the rows actually inserted during this import. The count
                // decides which channels are reported as matched.
                val stored = HashMap<Int, Int>()
                // Times are parsed in the session's EPG timezone, falling back to UTC when
                // ZoneId.of rejects the value.
                val parser = XmlTvParser(
                    runCatching { ZoneId.of(epgRequestTimezone(session)) }.getOrDefault(
                        ZoneOffset.UTC,
                    ),
                )
                val batch = ArrayList<XmlTvParser.Programme>(512)
                var inserted = 0
                val db = writableDatabase

                // Each batch runs in a transaction nested inside the import's. On Android, ending
                // a nested transaction without marking it successful makes the outer one roll back
                // as well.
                fun flush() {
                    if (batch.isEmpty()) return
                    db.beginTransaction()
                    try {
                        inserted += flushProgrammeBatch(
                            db = db,
                            portalFp = portalFp,
                            batch = batch,
                            xmltvToStreamIds = channelByXmltv,
                            programmeCounts = stored,
                        )
                        db.setTransactionSuccessful()
                    } finally {
                        db.endTransaction()
                    }
                    batch.clear()
                }

                // The old rows for this portal are wiped in the transaction that also holds every
                // batch and the meta row, so if the download or parse fails later the portal keeps
                // its previous programmes.
                db.beginTransaction()
                try {
                    db.delete("epg_programme", "portal_fp = ?", arrayOf(portalFp))
                    db.delete("epg_meta", "portal_fp = ?", arrayOf(portalFp))

                    parser.parse(input) { programme ->
                        batch.add(programme)
                        // Programmes are written in batches of 500, each in a transaction nested in
                        // the import's, so memory stays bounded on large feeds and a failure
                        // mid-parse rolls the batches back along with the wipe.
                        if (batch.size >= 500) flush()
                    }
                    // Writes whatever is left after the last full batch of 500.
                    flush()

                    // The meta row records when the import happened and how many rows it inserted
                    // in total, across all batches.
                    db.beginTransaction()
                    try {
                        val meta = ContentValues().apply {
                            put("portal_fp", portalFp)
                            put("bulk_imported_at", System.currentTimeMillis())
                            put("programme_count", inserted)
                        }
                        db.insert("epg_meta", null, meta)
                        db.setTransactionSuccessful()
                    } finally {
                        db.endTransaction()
                    }
                    // Marks the outer transaction so the wipe, every batch and the meta row commit
                    // together.
                    db.setTransactionSuccessful()
                } finally {
                    db.endTransaction()
                }

                // The final report counts channels holding at least MIN_EPG_PROGRAMMES rows. With
                // 3 channels of which 2 qualify, it reports (2, 3), so processed can stay below
                // total.
                val matched = channels.count { (stored[it.stream_id] ?: 0) >= MIN_EPG_PROGRAMMES }
                onProgress(matched.coerceAtMost(total), total)
                true
            }
        }.getOrDefault(false)
    }

    /**
     * Each channel is indexed under its trimmed epg_channel_id, its custom_sid and its stream id
     * as text, skipping null or blank keys. For example, channels 7 and 9 that both carry
     * "news.uk" give "news.uk" to [7, 9], "7" to [7] and "9" to [9].
     */
    internal fun buildXmlTvChannelMap(channels: List<XtreamLiveStream>): Map<String, List<Int>> {
        val map = HashMap<String, MutableList<Int>>()
        channels.forEach { ch ->
            fun add(key: String?) {
                val k = key?.trim().orEmpty()
                if (k.isEmpty()) return
                map.getOrPut(k) { ArrayList(1) }.apply {
                    if (!contains(ch.stream_id)) add(ch.stream_id)
                }
            }
            add(ch.epg_channel_id)
            add(ch.custom_sid)
            add(ch.stream_id.toString())
        }
        return map
    }

    /**
     * Programmes whose channel id has no entry in the map are dropped. A programme matching
     * several streams is inserted once for each of them.
     */
    private fun flushProgrammeBatch(
        db: SQLiteDatabase,
        portalFp: String,
        batch: List<XmlTvParser.Programme>,
        xmltvToStreamIds: Map<String, List<Int>>,
        programmeCounts: MutableMap<Int, Int>,
    ): Int {
        var inserted = 0
        for (programme in batch) {
            val streamIds = xmltvToStreamIds[programme.xmltvChannelId] ?: continue
            for (streamId in streamIds) {
                val cv = ContentValues().apply {
                    put("portal_fp", portalFp)
                    put("stream_id", streamId)
                    put("title", programme.title)
                    put("description", programme.description)
                    put("start_ts", programme.startTs)
                    put("stop_ts", programme.stopTs)
                }
                // Rows that already exist are skipped and not counted.
                val rowId = db.insertWithOnConflict(
                    "epg_programme",
                    null,
                    cv,
                    SQLiteDatabase.CONFLICT_IGNORE,
                )
                // Only rows actually inserted feed programmeCounts, so duplicates in the feed do
                // not push a channel past the matched threshold.
                if (rowId >= 0L) {
                    inserted++
                    programmeCounts[streamId] = (programmeCounts[streamId] ?: 0) + 1
                }
            }
        }
        return inserted
    }

    private fun insertProgramme(
        db: SQLiteDatabase,
        portalFp: String,
        streamId: Int,
        listing: XtreamEpgListing,
    ) {
        val start = listing.start_timestamp
        val stop = listing.stop_timestamp
        // Entries whose stop is not after their start are skipped without notice, for example both
        // timestamps 0.
        if (stop <= start) return
        val cv = ContentValues().apply {
            put("portal_fp", portalFp)
            put("stream_id", streamId)
            put("title", listing.title)
            put("description", listing.description)
            put("start_ts", start)
            put("stop_ts", stop)
        }
        // Unlike the bulk import, which ignores conflicts, a short EPG entry overwrites a
        // conflicting row.
        db.insertWithOnConflict("epg_programme", null, cv, SQLiteDatabase.CONFLICT_REPLACE)
    }

    /**
     * Each access asks the helper for a database handle, so no handle is held in a field.
     */
    private val readableDatabase get() = dbHelper.readableDatabase
    private val writableDatabase get() = dbHelper.writableDatabase

    companion object {
        /**
         * OkHttp applies the read timeout to each read rather than to the whole response, so a
         * long XMLTV download only fails if it stalls for 120 seconds.
         */
        fun defaultClient(): OkHttpClient = OkHttpClient.Builder()
            .connectTimeout(45, TimeUnit.SECONDS)
            .readTimeout(120, TimeUnit.SECONDS)
            .build()
    }
}
