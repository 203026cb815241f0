package com.valtenix.common.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.PreferencesKeys
import androidx.datastore.preferences.preferencesDataStore
import com.valtenix.shared.model.PortalAccount
import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.abs

/**
 * These names address a separate plain preferences file, outside the DataStore below; the key
 * strings match KEY_TV_AUTOSTART_BOOT and its delay key and must stay in step with them.
 */
private const val BOOT_MIRROR_AUTOSTART_DELAY_KEY = "tv_autostart_boot_delay_ms"
private const val BOOT_MIRROR_AUTOSTART_KEY = "tv_autostart_boot"
private const val BOOT_MIRROR_PREFS = "bodle_boot_mirror"
private const val MAX_LAST_WATCHED_ITEMS = 15

/**
 * The delegate yields one DataStore per process for this file name; a second DataStore on the same
 * name would conflict.
 */
private val Context.dataStore: DataStore<Preferences> by preferencesDataStore("balkans_iptv")

private val KEY_SESSION = PreferencesKeys.stringKey("iptv_session")
private val KEY_PORTAL_ACCOUNTS = PreferencesKeys.stringKey("portal_accounts")
private val KEY_ACTIVE_PORTAL_ID = PreferencesKeys.stringKey("active_portal_id")
private val KEY_DEVICE_ID = PreferencesKeys.stringKey("bodle_device_id")
private val KEY_DEVICE_TOKEN = PreferencesKeys.stringKey("bodle_device_token")
private val KEY_BODLE_REVISION = PreferencesKeys.intKey("bodle_config_revision")
private val KEY_SPLASH_IMAGE_URL = PreferencesKeys.stringKey("bodle_splash_image_url")
private val KEY_SPLASH_CACHE_PATH = PreferencesKeys.stringKey("bodle_splash_cache_path")
private val KEY_SHOW_STARTUP_ADS = PreferencesKeys.booleanKey("bodle_show_startup_ads")
private val KEY_LAST_BODLE_OK_AT = PreferencesKeys.longKey("last_bodle_ok_at")
private val KEY_DEFAULT_GROUP = PreferencesKeys.stringKey("default_live_group")
private val KEY_TV_AUTOSTART_BOOT = PreferencesKeys.booleanKey("tv_autostart_boot")
private val KEY_TV_AUTOSTART_BOOT_DELAY_MS = PreferencesKeys.longKey("tv_autostart_boot_delay_ms")
private val KEY_UI_LOCALE = PreferencesKeys.stringKey("ui_locale")
private val KEY_TV_TEXT_SIZE = PreferencesKeys.stringKey("tv_text_size")
/**
 * Each portal gets its own key, so favorites never mix across portals.
 */
private fun favoriteLiveIdsKey(portalId: String) = PreferencesKeys.stringKey("favorite_live_ids_$portalId")
private val KEY_FAVORITE_LIVE_IDS = PreferencesKeys.stringKey("favorite_live_ids")
private val KEY_LAST_WATCHED_VOD_STREAM_IDS = PreferencesKeys.stringKey("last_watched_vod_stream_ids")
private val KEY_LAST_WATCHED_SERIES_IDS = PreferencesKeys.stringKey("last_watched_series_ids")
private val KEY_KIOSK_MODE = PreferencesKeys.booleanKey("tv_kiosk_mode")
private val KEY_TV_ADULT_LOCK_ENABLED = PreferencesKeys.booleanKey("tv_adult_lock_enabled")
private val KEY_TV_ADULT_LOCK_PIN = PreferencesKeys.stringKey("tv_adult_lock_pin")
private val KEY_SUBSCRIPTION_EXPIRY_REMINDER_DAY = PreferencesKeys.stringKey("subscription_expiry_reminder_day")
private val KEY_FORCE_PCM_AUDIO_OUTPUT = PreferencesKeys.booleanKey("force_pcm_audio_output")
private val KEY_HDMI_STEREO_AUDIO_OUTPUT = PreferencesKeys.booleanKey("hdmi_stereo_audio_output")
private val KEY_AUDIO_AUTO_LEVEL_ENABLED = PreferencesKeys.booleanKey("audio_auto_level_enabled")
private val KEY_AUDIO_AUTO_LEVEL_MODE = PreferencesKeys.stringKey("audio_auto_level_mode")
private val KEY_EPG_PROGRAMME_REMINDERS = PreferencesKeys.stringKey("epg_programme_reminders")
private val KEY_LIVE_LIST_THEME = PreferencesKeys.stringKey("live_list_theme")
private val KEY_LAST_MAIN_TAB = PreferencesKeys.stringKey("last_main_tab")
private val KEY_LAST_LIVE_STREAM_ID = PreferencesKeys.intKey("last_live_stream_id")
private val KEY_LAST_LIVE_CATEGORY = PreferencesKeys.stringKey("last_live_category")
private val KEY_LAST_LIVE_BY_PORTAL = PreferencesKeys.stringKey("last_live_by_portal")
private val KEY_LAST_RADIO_STREAM_ID = PreferencesKeys.intKey("last_radio_stream_id")
private val KEY_LAST_VOD_STREAM_ID = PreferencesKeys.intKey("last_vod_stream_id")
private val KEY_LAST_SERIES_RESUME_STORAGE_KEY =
    PreferencesKeys.stringKey("last_series_resume_storage_key")
private val KEY_LAST_CATCHUP_PROGRESS_KEY =
    PreferencesKeys.stringKey("last_catchup_progress_key")
private val KEY_CATCHUP_TRIAL_LABELS = PreferencesKeys.stringKey("catchup_trial_labels_by_portal")

// Uses the active portal if set, otherwise the first configured account.
private fun resolveFavoritePortalId(
    prefs: Preferences,
    activeId: String?,
    accounts: List<PortalAccount>,
): String? =
    activeId?.takeIf { it.isNotBlank() } ?: accounts.firstOrNull()?.id

// Falls back to the unscoped favorites list when the portal has none of its own.
private fun readFavoriteLiveIds(prefs: Preferences, portalId: String): Set<Int> {
    val scoped = parseFavoriteLiveIds(prefs[favoriteLiveIdsKey(portalId)])
    // The unscoped list is read only when the portal's own list is empty and the unscoped key
    // exists; a portal whose favorites were all removed will therefore show the unscoped ones
    // again.
    if (scoped.isEmpty() && prefs[KEY_FAVORITE_LIVE_IDS] != null) {
        return parseFavoriteLiveIds(prefs[KEY_FAVORITE_LIVE_IDS])
    }
    return scoped
}

/**
 * Returns an empty list for null, blank or malformed JSON rather than throwing, so one corrupt
 * value never blocks startup reads.
 */
private fun parseEpgReminders(raw: String?): List<StoredEpgReminder> {
    if (raw.isNullOrBlank()) return emptyList()
    return try {
        val arr = JSONArray(raw)
        buildList(arr.length()) {
            for (i in 0 until arr.length()) {
                val o = arr.getJSONObject(i)
                val id = o.optInt("c", 0)
                val start = o.optLong("s", 0L)
                val title = o.optString("t", "")
                // Entries missing a channel id or start time default to zero and are dropped, so a
                // partly written reminder is silently skipped.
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
 * Uses the same one-letter field names that parseEpgReminders reads; renaming either side loses
 * stored reminders.
 */
private fun encodeEpgReminders(list: List<StoredEpgReminder>): String {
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
 * Unparseable tokens are skipped and duplicates collapse; "3, x,3,7" yields {3, 7}.
 */
private fun parseFavoriteLiveIds(raw: String?): Set<Int> =
    raw?.split(',')?.mapNotNull { it.trim().toIntOrNull() }?.toSet() ?: emptySet()

/**
 * Sorting makes the stored string independent of set iteration order, so equal sets always encode
 * identically.
 */
private fun encodeFavoriteLiveIds(ids: Set<Int>): String =
    ids.sorted().joinToString(",")

/**
 * Keeps order and duplicates, unlike parseFavoriteLiveIds, so recency lists survive a round trip.
 */
private fun parseOrderedIntIds(raw: String?): List<Int> =
    raw?.split(',')?.mapNotNull { it.trim().toIntOrNull() } ?: emptyList()

private fun encodeOrderedIntIds(ids: List<Int>): String = ids.joinToString(",")

private val LAST_MAIN_TAB_CODES = setOf("live", "extras", "vod", "series", "radio", "catchup")

/**
 * Anything outside letters, digits and dots becomes an underscore, and the result is cut to 200
 * characters, so two long or differently punctuated keys can map to the same preference.
 */
private fun sanitizeResumeStorageKey(storageKey: String): String =
    storageKey.replace(Regex("[^a-zA-Z0-9.]"), "_").take(200)

private fun resumePositionPreferencesKey(storageKey: String) =
    PreferencesKeys.longKey("resume_pos.${sanitizeResumeStorageKey(storageKey)}")

// Clamps the delay and snaps it to the nearest offered choice.
private fun normalizeTvAutostartBootDelayMs(rawMs: Long): Long {
    // A stored 500000 becomes 120000 first, then snaps to whichever listed choice is closest; ties
    // go to the earlier choice in the list.
    val clamped = rawMs.coerceIn(0L, 120000L)
    // Falls back to 0 only when the choices list is empty.
    return UserPreferencesRepository.TV_AUTOSTART_BOOT_DELAY_CHOICES_MS
        .minByOrNull { abs(it - clamped) } ?: 0L
}
