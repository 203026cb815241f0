/*
 * Holds the last loaded live catalog, split into TV and radio categories and channels, and tags it
 * with a key built from the session's portal URL and username. Either put replaces the whole
 * entry. The getters return data only when the given session produces the same key, and return
 * null otherwise, so a different portal or user means the catalog must be reloaded.
 */
package com.valtenix.tv

import com.valtenix.common.ui.LiveCatalogSplit
import com.valtenix.shared.model.UserSession
import com.valtenix.shared.model.XtreamCategory
import com.valtenix.shared.model.XtreamLiveStream

/**
 * In-memory cache of the live catalog (TV and radio), valid only for the same portal and user.
 */
class TvLiveCatalogCache {

    /**
     * The lists are stored as passed in.
     */
    data class Entry(
        val fingerprint: String,
        val tvCategories: List<XtreamCategory>,
        val tvChannels: List<XtreamLiveStream>,
        val radioCategories: List<XtreamCategory>,
        val radioChannels: List<XtreamLiveStream>,
    )

    /**
     * Because this is volatile, a put on one thread is visible to readers on other threads. Each
     * put swaps in one complete Entry, so a reader sees either the old entry or the new one.
     */
    @Volatile
    var entry: Entry? = null
        private set

    fun put(session: UserSession, split: LiveCatalogSplit) {
        // This overwrites any previous entry, even one stored for another session.
        entry = Entry(
            fingerprint = session.cacheFingerprint(),
            tvCategories = split.tvCategories,
            tvChannels = split.tvChannels,
            radioCategories = split.radioCategories,
            radioChannels = split.radioChannels,
        )
    }

    fun put(
        session: UserSession,
        tvCategories: List<XtreamCategory>,
        tvChannels: List<XtreamLiveStream>,
        radioCategories: List<XtreamCategory>,
        radioChannels: List<XtreamLiveStream>,
    ) {
        entry = Entry(
            fingerprint = session.cacheFingerprint(),
            tvCategories = tvCategories,
            tvChannels = tvChannels,
            radioCategories = radioCategories,
            radioChannels = radioChannels,
        )
    }

    fun getTvIfMatch(session: UserSession): Pair<List<XtreamCategory>, List<XtreamLiveStream>>? {
        val e = entry ?: return null
        // A mismatch leaves the stored entry in place; only put or clear changes it.
        if (e.fingerprint != session.cacheFingerprint()) return null
        return e.tvCategories to e.tvChannels
    }

    fun getRadioIfMatch(session: UserSession): Pair<List<XtreamCategory>, List<XtreamLiveStream>>? {
        val e = entry ?: return null
        if (e.fingerprint != session.cacheFingerprint()) return null
        return e.radioCategories to e.radioChannels
    }

    /**
     * This returns the TV half only.
     */
    fun getIfMatch(session: UserSession): Pair<List<XtreamCategory>, List<XtreamLiveStream>>? =
        getTvIfMatch(session)

    fun clear() {
        entry = null
    }
}

/**
 * Stable portal+user key.
 */
fun UserSession.liveCatalogFingerprint(): String =
    portalUrl.trimEnd('/') + "\u0000" + username

internal fun UserSession.cacheFingerprint(): String = liveCatalogFingerprint()

/** Plain form of [UserSession.liveCatalogFingerprint]; no session gives an empty key. */
@JvmName("liveCatalogFingerprintOf")
fun liveCatalogFingerprint(session: UserSession?): String = session?.liveCatalogFingerprint().orEmpty()
