/*
 * Persists VOD and series lists as JSON files in the app cache directory, with one pair of files
 * for each fingerprint. Loads and saves move to the IO dispatcher and go through readList and
 * writeList. A missing, blank or undecodable file loads as null, and any write error is dropped.
 * File names come from a shortened SHA-256 of the fingerprint, so the same fingerprint always maps
 * to the same two files.
 */
package com.valtenix.tv.catalog

import android.content.Context
import com.valtenix.shared.model.XtreamSeries
import com.valtenix.shared.model.XtreamVodStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import java.io.File
import java.security.MessageDigest

/**
 * On-disk persistence for VOD and Series indexes. Entries are keyed by fingerprint (SHA-256-truncated).
 */
class ExtrasDiskIndexCache(context: Context) {

    private val root: File = File(context.cacheDir, "extras_index").apply { mkdirs() }
    /**
     * ignoreUnknownKeys lets files with extra fields still decode, and encodeDefaults also writes
     * properties that hold their default values.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
    }

    suspend fun loadVod(fingerprint: String): List<XtreamVodStream>? = withContext(Dispatchers.IO) {
        readList(vodFile(fingerprint), XtreamVodStream.serializer())
    }

    suspend fun saveVod(fingerprint: String, list: List<XtreamVodStream>) = withContext(Dispatchers.IO) {
        writeList(vodFile(fingerprint), list, XtreamVodStream.serializer())
    }

    suspend fun loadSeries(fingerprint: String): List<XtreamSeries>? = withContext(Dispatchers.IO) {
        readList(seriesFile(fingerprint), XtreamSeries.serializer())
    }

    suspend fun saveSeries(fingerprint: String, list: List<XtreamSeries>) = withContext(Dispatchers.IO) {
        writeList(seriesFile(fingerprint), list, XtreamSeries.serializer())
    }

    /**
     * Null deletes every file under root, for all fingerprints; otherwise only that fingerprint's
     * VOD and series files go.
     */
    fun clear(fingerprint: String? = null) {
        if (fingerprint == null) {
            root.listFiles()?.forEach { it.delete() }
        } else {
            vodFile(fingerprint).delete()
            seriesFile(fingerprint).delete()
        }
    }

    private fun vodFile(fingerprint: String) = File(root, "${hash(fingerprint)}_vod.json")
    private fun seriesFile(fingerprint: String) = File(root, "${hash(fingerprint)}_series.json")

    private fun hash(fp: String): String {
        val bytes = MessageDigest.getInstance("SHA-256").digest(fp.toByteArray())
        // The 32 digest bytes give 64 hex characters, and take(16) keeps the first 16, so a file
        // is named, for example, with those 16 characters plus "_vod.json".
        return bytes.joinToString("") { b -> "%02x".format(b) }.take(16)
    }

    private fun <T> readList(file: File, serializer: KSerializer<T>): List<T>? {
        if (!file.isFile) return null
        return runCatching {
            val text = file.readText()
            // runCatching is inline, so this return leaves readList, and a blank file reads as
            // null.
            if (text.isBlank()) return null
            json.decodeFromString(ListSerializer(serializer), text)
        }.getOrNull()
    }

    private fun <T> writeList(file: File, list: List<T>, serializer: KSerializer<T>) {
        // Saving an empty list writes nothing, so an earlier file for that fingerprint stays on
        // disk and later loads still return its contents.
        if (list.isEmpty()) return
        runCatching {
            file.writeText(json.encodeToString(ListSerializer(serializer), list))
        }
    }
}
