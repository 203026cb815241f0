/*
 * Streams XMLTV programme entries from an input stream and hands each one to a callback as a
 * Programme with epoch-second start and stop times. parse walks pull-parser events: a programme
 * start tag captures channel, start and stop, text inside title or desc tags is stored, and the
 * programme end tag calls flush to check, emit and clear that state. Timestamps use an explicit
 * offset suffix when present, else the constructor's default zone.
 */
package com.valtenix.tv.epg

import java.io.InputStream
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Locale
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserFactory

class XmlTvParser(
    private val defaultZoneId: ZoneId = ZoneOffset.UTC,
) {
    data class Programme(
        val xmltvChannelId: String,
        val title: String,
        val description: String,
        val startTs: Long,
        val stopTs: Long,
    )

    private val dateFormatter: DateTimeFormatter =
        DateTimeFormatter.ofPattern("yyyyMMddHHmmss")

    fun parse(input: InputStream, onProgramme: (Programme) -> Unit) {
        val parser = XmlPullParserFactory.newInstance().apply { isNamespaceAware = false }.newPullParser()
        parser.setInput(input, null)

        var eventType = parser.eventType
        var currentTag: String? = null

        var channelId: String? = null
        var startRaw: String? = null
        var stopRaw: String? = null
        var title: String? = null
        var desc: String? = null

        fun flush() {
            val xmlId = channelId?.trim().orEmpty()
            val start = parseXmlTvTimestamp(startRaw)
            val stop = parseXmlTvTimestamp(stopRaw)
            // Entries with a blank channel, an unparseable time or a stop not after start are
            // dropped silently; a missing title or desc becomes empty.
            if (xmlId.isNotEmpty() && start != null && stop != null && stop > start) {
                onProgramme(
                    Programme(
                        xmltvChannelId = xmlId,
                        title = title.orEmpty(),
                        description = desc.orEmpty(),
                        startTs = start,
                        stopTs = stop,
                    ),
                )
            }
            // The reset runs whether or not the entry was emitted, so no field carries into the
            // next programme.
            channelId = null
            startRaw = null
            stopRaw = null
            title = null
            desc = null
        }

        while (eventType != XmlPullParser.END_DOCUMENT) {
            when (eventType) {
                XmlPullParser.START_TAG -> {
                    currentTag = parser.name
                    if (currentTag == "programme") {
                        channelId = parser.getAttributeValue(null, "channel")
                        startRaw = parser.getAttributeValue(null, "start")
                        stopRaw = parser.getAttributeValue(null, "stop")
                        title = null
                        desc = null
                    }
                }

                XmlPullParser.TEXT -> {
                    val text = parser.text?.trim().orEmpty()
                    // Whitespace-only text is ignored; if a programme has several title elements,
                    // the last non-blank one wins.
                    if (text.isNotEmpty() && currentTag != null) {
                        when (currentTag) {
                            "title" -> title = text
                            "desc" -> desc = text
                        }
                    }
                }

                XmlPullParser.END_TAG -> {
                    if (parser.name == "programme") {
                        flush()
                    }
                    // Clearing on every end tag stops text after a closed child, such as
                    // whitespace between elements, from being stored as that child's text.
                    currentTag = null
                }
            }
            eventType = parser.next()
        }
    }

    // XMLTV timestamps: 14 digits (yyyyMMddHHmmss), optionally followed by a zone offset.
    private fun parseXmlTvTimestamp(raw: String?): Long? {
        if (raw.isNullOrBlank()) return null
        val value = raw.trim()
        val datePart = value.takeWhile { it.isDigit() }
        // For 14 digits followed by " +0130", datePart holds the digits and suffix becomes
        // "+0130"; more than 14 digits pass this check, but only the first 14 are parsed.
        if (datePart.length < 14) return null
        val suffix = value.drop(datePart.length).trim()
        // Impossible field values, such as month 13, or an out-of-range offset throw here and
        // yield null.
        return runCatching {
            val local = LocalDateTime.parse(datePart.take(14), dateFormatter)
            val offset = parseXmlTvZoneOffset(suffix)
            if (offset != null) {
                local.toEpochSecond(offset)
            } else {
                local.atZone(defaultZoneId).toEpochSecond()
            }
        }.getOrNull()
    }

    private fun parseXmlTvZoneOffset(suffix: String): ZoneOffset? {
        if (suffix.isEmpty()) return null
        val value = suffix.trim().uppercase(Locale.ROOT)
        if (value == "Z") return ZoneOffset.UTC
        // Both "+01:30" and "+0130" compact to five characters, so either form is accepted.
        val compact = value.replace(":", "")
        if (compact.length != 5) return null
        val sign = compact[0]
        if (sign != '+' && sign != '-') return null
        val hours = compact.substring(1, 3).toIntOrNull() ?: return null
        val minutes = compact.substring(3, 5).toIntOrNull() ?: return null
        // Both parts are negated because ofHoursMinutes needs matching signs: "-0530" gives (-5,
        // -30).
        return if (sign == '-') ZoneOffset.ofHoursMinutes(-hours, -minutes) else ZoneOffset.ofHoursMinutes(hours, minutes)
    }
}
