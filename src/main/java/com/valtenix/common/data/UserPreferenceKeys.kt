/*
 * Declares the app's DataStore file, its preference keys, and the codecs for values stored as
 * text: comma-separated id lists, a JSON array of programme reminders, and JSON objects keyed by
 * portal. Favourite channels are kept per portal under a key built from the portal id, and one
 * unscoped list is read when a portal has none. Resume positions get generated long keys, one per
 * sanitised storage key. The boot-delay helper snaps any input onto the repository's list of
 * offered delays.
 */
package com.valtenix.common.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.valtenix.shared.model.PortalAccount
import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.abs

/**
 * These two names match the DataStore keys for the autostart settings, but they are read from the
 * plain SharedPreferences file named by BOOT_MIRROR_PREFS.
 */
internal const val BOOT_MIRROR_AUTOSTART_DELAY_KEY = "tv_autostart_boot_delay_ms"
internal const val BOOT_MIRROR_AUTOSTART_KEY = "tv_autostart_boot"
internal const val BOOT_MIRROR_PREFS = "bodle_boot_mirror"
internal const val MAX_LAST_WATCHED_ITEMS = 15

internal val Context.dataStore: DataStore<Preferences> by preferencesDataStore("balkans_iptv")

internal val KEY_SESSION = stringPreferencesKey("iptv_session")
internal val KEY_PORTAL_ACCOUNTS = stringPreferencesKey("portal_accounts")
internal val KEY_ACTIVE_PORTAL_ID = stringPreferencesKey("active_portal_id")
internal val KEY_DEVICE_ID = stringPreferencesKey("bodle_device_id")
internal val KEY_DEVICE_TOKEN = stringPreferencesKey("bodle_device_token")
internal val KEY_BODLE_REVISION = intPreferencesKey("bodle_config_revision")
internal val KEY_SPLASH_IMAGE_URL = stringPreferencesKey("bodle_splash_image_url")
internal val KEY_SPLASH_CACHE_PATH = stringPreferencesKey("bodle_splash_cache_path")
internal val KEY_SHOW_STARTUP_ADS = booleanPreferencesKey("bodle_show_startup_ads")
internal val KEY_LAST_BODLE_OK_AT = longPreferencesKey("last_bodle_ok_at")
internal val KEY_DEFAULT_GROUP = stringPreferencesKey("default_live_group")
internal val KEY_TV_AUTOSTART_BOOT = booleanPreferencesKey("tv_autostart_boot")
internal val KEY_TV_AUTOSTART_BOOT_DELAY_MS = longPreferencesKey("tv_autostart_boot_delay_ms")
internal val KEY_UI_LOCALE = stringPreferencesKey("ui_locale")
internal val KEY_TV_TEXT_SIZE = stringPreferencesKey("tv_text_size")
/**
 * For example, portal "p1" maps to "favorite_live_ids_p1". A blank portal id maps to
 * "favorite_live_ids_", which is distinct from the unscoped key below.
 */
internal fun favoriteLiveIdsKey(portalId: String) = stringPreferencesKey("favorite_live_ids_$portalId")
internal val KEY_FAVORITE_LIVE_IDS = stringPreferencesKey("favorite_live_ids")
internal val KEY_LAST_WATCHED_VOD_STREAM_IDS = stringPreferencesKey("last_watched_vod_stream_ids")
internal val KEY_LAST_WATCHED_SERIES_IDS = stringPreferencesKey("last_watched_series_ids")
internal val KEY_KIOSK_MODE = booleanPreferencesKey("tv_kiosk_mode")
internal val KEY_TV_ADULT_LOCK_ENABLED = booleanPreferencesKey("tv_adult_lock_enabled")
internal val KEY_TV_ADULT_LOCK_PIN = stringPreferencesKey("tv_adult_lock_pin")
internal val KEY_SUBSCRIPTION_EXPIRY_REMINDER_DAY = stringPreferencesKey("subscription_expiry_reminder_day")
internal val KEY_FORCE_PCM_AUDIO_OUTPUT = booleanPreferencesKey("force_pcm_audio_output")
internal val KEY_HDMI_STEREO_AUDIO_OUTPUT = booleanPreferencesKey("hdmi_stereo_audio_output")
internal val KEY_AUDIO_AUTO_LEVEL_ENABLED = booleanPreferencesKey("audio_auto_level_enabled")
internal val KEY_AUDIO_AUTO_LEVEL_MODE = stringPreferencesKey("audio_auto_level_mode")
/**
 * Holds the JSON array written by encodeEpgReminders.
 */
internal val KEY_EPG_PROGRAMME_REMINDERS = stringPreferencesKey("epg_programme_reminders")
internal val KEY_LIVE_LIST_THEME = stringPreferencesKey("live_list_theme")
internal val KEY_LAST_MAIN_TAB = stringPreferencesKey("last_main_tab")
internal val KEY_LAST_LIVE_STREAM_ID = intPreferencesKey("last_live_stream_id")
internal val KEY_LAST_LIVE_CATEGORY = stringPreferencesKey("last_live_category")
/**
 * Holds a JSON object keyed by trimmed portal id. Each entry carries "streamId" and "category", as
 * read by getLastLiveTuning.
 */
internal val KEY_LAST_LIVE_BY_PORTAL = stringPreferencesKey("last_live_by_portal")
internal val KEY_LAST_RADIO_STREAM_ID = intPreferencesKey("last_radio_stream_id")
internal val KEY_LAST_VOD_STREAM_ID = intPreferencesKey("last_vod_stream_id")
internal val KEY_LAST_SERIES_RESUME_STORAGE_KEY =
    stringPreferencesKey("last_series_resume_storage_key")
internal val KEY_LAST_CATCHUP_PROGRESS_KEY =
    stringPreferencesKey("last_catchup_progress_key")
/**
 * Holds a JSON object that maps each scope string to its label.
 */
internal val KEY_CATCHUP_TRIAL_LABELS = stringPreferencesKey("catchup_trial_labels_by_portal")

// Uses the active portal if set, otherwise the first configured account.
internal fun resolveFavoritePortalId(
    prefs: Preferences,
    activeId: String?,
    accounts: List<PortalAccount>,
): String? =
    activeId?.takeIf { it.isNotBlank() } ?: accounts.firstOrNull()?.id

// Falls back to the unscoped favorites list when the portal has none of its own.
internal fun readFavoriteLiveIds(prefs: Preferences, portalId: String): Set<Int> {
    // Absent or unparsable text for the scoped key gives an empty set, so both cases fall through
    // to the check below.
    val scoped = parseFavoriteLiveIds(prefs[favoriteLiveIdsKey(portalId)])
    // The unscoped list is used only when the scoped set is empty and the unscoped key exists.
    // Otherwise the scoped set is returned, even when it is empty.
    if (scoped.isEmpty() && prefs[KEY_FAVORITE_LIVE_IDS] != null) {
        return parseFavoriteLiveIds(prefs[KEY_FAVORITE_LIVE_IDS])
    }
    return scoped
}

internal fun parseEpgReminders(raw: String?): List<StoredEpgReminder> {
    // Null or blank text gives an empty list without parsing.
    if (raw.isNullOrBlank()) return emptyList()
    return try {
        val arr = JSONArray(raw)
        buildList(arr.length()) {
            for (i in 0 until arr.length()) {
                // A non-object element makes getJSONObject throw, and the catch below then
                // discards the whole list, not just that entry.
                val o = arr.getJSONObject(i)
                val id = o.optInt("c", 0)
                val start = o.optLong("s", 0L)
                val title = o.optString("t", "")
                // Entries whose channel id or start is missing or not positive are dropped. For
                // example, {"c":0,"s":5} is skipped.
                if (id > 0 && start > 0L) {
                    add(StoredEpgReminder(id, start, title))
                }
            }
        }
    } catch (e: Exception) {
        emptyList()
    }
}

/**
 * Writes the same short keys "c", "s" and "t" that parseEpgReminders reads, so a list round-trips
 * unchanged.
 */
internal fun encodeEpgReminders(list: List<StoredEpgReminder>): String {
    val arr = JSONArray()
    for (r in list) {
        arr.put(
            JSONObject().apply {
                put("c", r.channelId)
                put("s", r.startUnix)
                put("t", r.title)
            }
        )
    }
    return arr.toString()
}

/**
 * Tokens that are not integers are skipped. For example, " 5,x, 7" gives {5, 7}.
 */
internal fun parseFavoriteLiveIds(raw: String?): Set<Int> =
    raw?.split(',')?.mapNotNull { it.trim().toIntOrNull() }?.toSet() ?: emptySet()

/**
 * Sorting makes the text independent of set order: {9, 3} becomes "3,9".
 */
internal fun encodeFavoriteLiveIds(ids: Set<Int>): String =
    ids.sorted().joinToString(",")

/**
 * Unlike the favourites parser, this one keeps order and duplicates. For example, "4,2,4" gives
 * [4, 2, 4].
 */
internal fun parseOrderedIntIds(raw: String?): List<Int> =
    raw?.split(',')?.mapNotNull { it.trim().toIntOrNull() } ?: emptyList()

internal fun encodeOrderedIntIds(ids: List<Int>): String = ids.joinToString(",")

internal val LAST_MAIN_TAB_CODES = setOf("live", "extras", "vod", "series", "radio", "catchup")

/**
 * Every character other than a letter, digit or dot becomes "_", and the result is cut to 200
 * characters. For example, "s1:e2/x" becomes "s1_e2_x".
 */
internal fun sanitizeResumeStorageKey(storageKey: String): String =
    storageKey.replace(Regex("[^a-zA-Z0-9.]"), "_").take(200)

internal fun resumePositionPreferencesKey(storageKey: String) =
    longPreferencesKey("resume_pos.${sanitizeResumeStorageKey(storageKey)}")

// Clamps the delay and snaps it to the nearest offered choice.
internal fun normalizeTvAutostartBootDelayMs(rawMs: Long): Long {
    // For example, 7000 stays 7000 after clamping. Its distance is 2000 to 5000 and 3000 to 10000,
    // so it becomes 5000. For 7500 the distances tie, and minByOrNull keeps the first choice,
    // 5000. An input of 500000 is clamped to 120000, and -5 is clamped to 0.
    val clamped = rawMs.coerceIn(0L, 120000L)
    return UserPreferencesRepository.TV_AUTOSTART_BOOT_DELAY_CHOICES_MS
        .minByOrNull { abs(it - clamped) } ?: 0L
}

/** The per-portal last-tuning map; an absent or unreadable value is an empty map. */
internal fun parseLastLiveByPortalJson(raw: String?): JSONObject =
    runCatching { JSONObject(raw ?: "{}") }.getOrDefault(JSONObject())
