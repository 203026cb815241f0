/*
 * Each public flow derives one value from the shared DataStore data stream, and each setter writes
 * through a single DataStore edit transaction. Accounts and the session are JSON decoded with
 * xtreamJson. Favourites are comma lists stored per portal, while last-live tuning and catch-up
 * labels are JSON objects keyed by portal or scope. Autostart settings are written both to
 * DataStore and to the SharedPreferences mirror, and clearSession restores that mirror after its
 * edit commits. Resume positions live under generated "resume_pos." keys, which vodPositionsFlow
 * gathers back into one map.
 */
package com.valtenix.common.data

import android.app.Application
import android.content.Context
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import com.valtenix.shared.model.PortalAccount
import com.valtenix.shared.model.UserSession
import com.valtenix.shared.network.xtreamJson
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import org.json.JSONObject
import kotlinx.serialization.builtins.ListSerializer
import java.io.File
import java.util.UUID
import kotlin.jvm.internal.Ref

/**
 * The app's stored state: one DataStore file ("balkans_iptv") read through the flows and written
 * through the edits beside this class, plus the plain boot-mirror preferences that a boot receiver
 * can read without DataStore.
 */
class UserPreferencesRepository(application: Application) {
    /**
     * Kept only to open the boot-mirror SharedPreferences.
     */
    private val app: Application = application
    private val store = application.dataStore
    private val data: Flow<Preferences> = store.data

    val sessionFlow: Flow<UserSession?> = ActiveSessionFlow(data, this)
    val portalAccountsFlow: Flow<List<PortalAccount>> = PortalAccountsFlow(data, this)
    val activePortalIdFlow: Flow<String?> = ActivePortalIdFlow(data)
    val brandingSplashFlow: Flow<BrandingSplashState> = BrandingSplashStateFlow(data)
    val settingsFlow: Flow<AppSettings> = UserPreferencesRepositoryMap7(data)
    val uiLocaleFlow: Flow<String> = ActiveLocaleFlow(data)
    val tvTextScaleFlow: Flow<String> = TextSizeFlow(data)
    val liveListThemeFlow: Flow<String> = LiveListThemeFlow(data)
    val tvAutostartOnBootFlow: Flow<Boolean> = TvAutostartOnBootFlow(data)
    val tvAutostartBootDelayMsFlow: Flow<Long> = TvAutostartBootDelayMsFlow(data)
    val forcePcmAudioOutputFlow: Flow<Boolean> = ForcePcmAudioOutputFlow(data)
    val hdmiStereoAudioOutputFlow: Flow<Boolean> = flow { data.collect(HdmiStereoAudioOutputCollector(this)) }
    val audioAutoLevelEnabledFlow: Flow<Boolean> = AudioAutoLevelEnabledFlow(data)
    val audioAutoLevelModeFlow: Flow<String> = AudioAutoLevelModeFlow(data)
    val tvAdultLockEnabledFlow: Flow<Boolean> = TvAdultLockEnabledFlow(data)
    val tvAdultLockPinFlow: Flow<String> = TvAdultLockPinFlow(data)
    val subscriptionExpiryReminderDayFlow: Flow<String?> = SubscriptionExpiryReminderDayFlow(data)
    /**
     * A missing active portal id is passed on as an empty string, not null.
     */
    val favoriteLiveIdsFlow: Flow<Set<Int>> =
        data.map { favoriteLiveIds(it, it[KEY_ACTIVE_PORTAL_ID].orEmpty(), resolvePortalAccounts(it)) }
    val epgRemindersFlow: Flow<List<StoredEpgReminder>> = EpgProgrammeRemindersFlow(data)
    val lastMainTabFlow: Flow<String> = LastMainTabFlow(data)
    val lastRadioStreamIdFlow: Flow<Int?> = LastRadioStreamIdFlow(data)
    val lastSeriesResumeStorageKeyFlow: Flow<String?> = SeriesResumeKeyFlow(data)
    val lastWatchedVodStreamIdsFlow: Flow<List<Int>> = LastWatchedVodIdsFlow(data)
    val lastWatchedSeriesIdsFlow: Flow<List<Int>> = LastWatchedSeriesIdsFlow(data)

    /** Resume positions by storage key (as sanitised for the preference name). */
    val vodPositionsFlow: Flow<Map<String, Long>> = data.map { prefs ->
        prefs.asMap().mapNotNull { (k, v) ->
            val name = k.name.removePrefix("resume_pos.")
            // The name differs from the key name only when the prefix was removed, so this test
            // keeps just the resume keys that hold Long values. For example, "resume_pos.movie_12"
            // gives the entry "movie_12". Map keys are the sanitised names, not the original
            // storage keys.
            if (name != k.name && v is Long) name to v else null
        }.toMap()
    }

    /** Last channel and group tuned on a portal. */
    data class PortalLastLiveTuning(val streamId: Int, val category: String?)

    /**
     * The block runs inside DataStore's edit transaction, so reads and writes made in it see one
     * snapshot and commit together. If the block throws, nothing is written.
     */
    private suspend fun edit(block: suspend (MutablePreferences) -> Unit) {
        store.edit { block(it) }
    }

    /** The stored session; when none is stored, the active portal account's session. */
    internal fun resolveActiveSession(prefs: Preferences): UserSession? {
        // If the stored session cannot be decoded, the failure is swallowed and the lookup falls
        // through to the accounts.
        prefs[KEY_SESSION]?.let { raw ->
            runCatching { xtreamJson.decodeFromString(UserSession.serializer(), raw) }.getOrNull()?.let { return it }
        }
        val accounts = resolvePortalAccounts(prefs)
        val activeId = prefs[KEY_ACTIVE_PORTAL_ID]
        // A null or unknown active id falls back to the first account. With no accounts, the
        // result is null.
        return (accounts.find { it.id == activeId } ?: accounts.firstOrNull())?.session
    }

    internal fun resolvePortalAccounts(prefs: Preferences): List<PortalAccount> {
        // Missing or blank text, and text that fails to decode, both give an empty list.
        val raw = prefs[KEY_PORTAL_ACCOUNTS]?.takeIf { it.isNotBlank() } ?: return emptyList()
        return runCatching {
            xtreamJson.decodeFromString(ListSerializer(PortalAccount.serializer()), raw)
        }.getOrDefault(emptyList())
    }

    suspend fun getOrCreateDeviceId(): String {
        // A new UUID is created only when the stored id is missing or blank. It is written first
        // and then returned.
        DeviceIdFlow(data).first()?.takeIf { it.isNotBlank() }?.let { return it }
        val id = UUID.randomUUID().toString()
        edit(SetDeviceId(id))
        return id
    }

    suspend fun getDeviceToken(): String? =
        UserPreferencesRepositoryGetDeviceTokenFlow(data).first()?.takeIf { it.isNotBlank() }

    suspend fun getBodleRevision(): Int = UserPreferencesRepositoryGetBodleRevisionFlow(data).first()

    suspend fun saveBodleDeviceAuth(deviceToken: String, revision: Int) {
        edit { it.saveBodleDeviceAuth(deviceToken, revision) }
    }

    suspend fun recordBodleOkAt() {
        edit(SetBodleOkAt(System.currentTimeMillis()))
    }

    /** Starts the offline grace period at the first sync that finds no successful check stored. */
    suspend fun ensureBodleGraceAnchor() {
        // The anchor is set only while no timestamp is stored, so repeated calls leave the first
        // value unchanged.
        if (UserPreferencesRepositoryGetLastBodleOkAtFlow(data).first() == null) recordBodleOkAt()
    }

    suspend fun saveShowStartupAds(enabled: Boolean) {
        edit { it.saveShowStartupAds(enabled) }
    }

    suspend fun savePortalAccounts(accounts: List<PortalAccount>, activePortalId: String) {
        // If activePortalId matches no account, the first account is used as the active one. The
        // id itself is still passed through as given.
        val active = accounts.find { it.id == activePortalId } ?: accounts.firstOrNull()
        edit { it.savePortalAccounts(accounts, active, activePortalId) }
    }

    suspend fun setActivePortalId(portalId: String) {
        // An id not found among the stored accounts makes this a no-op.
        val account = portalAccountsFlow.first().find { it.id == portalId } ?: return
        edit { it.setActivePortalId(portalId, account) }
    }

    /** Signs out: drops the session, accounts, device token and splash, keeping the device id. */
    suspend fun clearSession() {
        // The edit lambda returns Unit, so these refs carry values out of the transaction for use
        // after it commits.
        val autostart = Ref.BooleanRef()
        val hadAutostartKey = Ref.BooleanRef()
        val splashPath = Ref.ObjectRef<String?>()
        edit { clearSessionEdit(it, autostart, hadAutostartKey, splashPath) }
        // The splash file is deleted only after the edit has committed. Any failure during
        // deletion is ignored.
        splashPath.element?.let { runCatching { File(it).delete() } }
        // The mirror is rewritten only when the edit reports that the autostart key existed. It
        // gets the value the edit captured.
        if (hadAutostartKey.element) {
            bootMirror().edit()
                .putBoolean(BOOT_MIRROR_AUTOSTART_KEY, autostart.element).apply()
        }
    }

    suspend fun update(transform: (AppSettings) -> AppSettings) {
        edit { prefs ->
            val old = UserPreferencesRepositoryMap7(kotlinx.coroutines.flow.flowOf(prefs)).first()
            val new = transform(old)
            // Only changes to the default live group and the last prompt day are written. Other
            // fields changed by transform are not persisted here.
            if (new.defaultLiveGroupId != old.defaultLiveGroupId) prefs.applyDefaultLiveGroupId(new.defaultLiveGroupId)
            if (new.subscriptionExpiryLastPromptDay != old.subscriptionExpiryLastPromptDay) {
                // A null day is stored as an empty string.
                prefs.setSubscriptionExpiryReminderLastDay(new.subscriptionExpiryLastPromptDay.orEmpty())
            }
        }
    }

    suspend fun setDefaultLiveGroupId(id: String?) = edit { it.applyDefaultLiveGroupId(id) }

    /**
     * The code is normalised before storing. For example, " EN " is stored as "en".
     */
    suspend fun setUiLocale(code: String) = edit(SetUiLocaleEdit(code.trim().lowercase()))

    suspend fun setTvTextScale(code: String) = edit(SetTvTextScaleEdit(code.trim().lowercase()))

    suspend fun setLiveListTheme(theme: String) = edit { it.setLiveListTheme(theme) }

    /** Also mirrored to the boot preferences the unlock receiver reads. */
    suspend fun setTvAutostartOnBoot(enabled: Boolean) {
        edit(SetTvAutostartOnBootEdit(enabled))
        // The mirror is written after DataStore commits. apply() schedules its disk write
        // asynchronously.
        bootMirror().edit().putBoolean(BOOT_MIRROR_AUTOSTART_KEY, enabled).apply()
    }

    suspend fun setTvAutostartBootDelayMs(delayMs: Long) {
        // The value is normalised once, so DataStore and the mirror hold the same delay. For
        // example, 7000 ms is stored as 5000 in both.
        val normalized = normalizeTvAutostartBootDelayMs(delayMs)
        edit(SetTvAutostartBootDelayMsEdit(normalized))
        bootMirror().edit().putLong(BOOT_MIRROR_AUTOSTART_DELAY_KEY, normalized).apply()
    }

    suspend fun setForcePcmAudioOutput(enabled: Boolean) = edit { it.applyForcePcmAudioOutput(enabled) }

    suspend fun setHdmiStereoAudioOutput(enabled: Boolean) = edit { it.applyHdmiStereoAudioOutput(enabled) }

    suspend fun setAudioAutoLevelEnabled(enabled: Boolean) = edit { it.setAudioAutoLevelEnabled(enabled) }

    suspend fun setAudioAutoLevelMode(mode: String) =
        edit { it.applyAudioAutoLevelMode(if (mode.trim().lowercase() == "night") "night" else "normal") }

    suspend fun setTvAdultLockEnabled(enabled: Boolean) = edit { it.setTvAdultLockEnabled(enabled) }

    suspend fun setTvAdultLockPin(pin: String) = edit { it.setTvAdultLockPin(pin.trim()) }

    suspend fun setSubscriptionExpiryReminderLastDay(yyyyMmDd: String) =
        edit { it.setSubscriptionExpiryReminderLastDay(yyyyMmDd) }

    /** Adds or removes a live channel in the active portal's favourites; returns whether it is one now. */
    suspend fun toggleFavoriteLiveStream(streamId: Int): Boolean {
        val nowFavorite = Ref.BooleanRef()
        edit { prefs ->
            val portalId = resolveFavoritePortalId(prefs, prefs[KEY_ACTIVE_PORTAL_ID], resolvePortalAccounts(prefs)).orEmpty()
            ToggleFavoriteLiveStreamEdit(portalId, streamId, nowFavorite, favoriteLiveIdsKey(portalId))(prefs)
        }
        // The ref is set by the edit block and read only after the edit returns.
        return nowFavorite.element
    }

    suspend fun addEpgReminder(reminder: StoredEpgReminder) = edit { addEpgReminderEdit(it, reminder) }

    suspend fun removeEpgReminder(channelId: Int, startUnix: Long) = edit { it.removeEpgReminder(channelId, startUnix) }

    /** The portal's stored tuning; without one, the last channel and group tuned anywhere. */
    suspend fun getLastLiveTuning(portalId: String): PortalLastLiveTuning? {
        val prefs = data.first()
        // The portal id is trimmed, matching the trimmed key written by setLastLiveTuning.
        val entry = parseLastLiveByPortalJson(prefs[KEY_LAST_LIVE_BY_PORTAL]).optJSONObject(portalId.trim())
        if (entry != null) {
            // A missing "streamId" reads as 0, and an empty "category" becomes null.
            return PortalLastLiveTuning(entry.optInt("streamId"), entry.optString("category").takeIf { it.isNotEmpty() })
        }
        // Without a per-portal entry, the global last stream and category are used. If no stream
        // was ever stored, the result is null.
        val streamId = prefs[KEY_LAST_LIVE_STREAM_ID] ?: return null
        return PortalLastLiveTuning(streamId, prefs[KEY_LAST_LIVE_CATEGORY])
    }

    /**
     * A null portal id looks up the entry under "".
     */
    suspend fun getPortalLastLiveTuning(portalId: String?): PortalLastLiveTuning? = getLastLiveTuning(portalId.orEmpty())

    suspend fun setLastLiveTuning(portalId: String, streamId: Int, category: String?) =
        edit { updateLastLiveTuning(it, portalId.trim(), streamId, category?.trim()?.takeIf { c -> c.isNotEmpty() }) }

    suspend fun setLastLiveStreamId(streamId: Int) = edit { it.applyLastLiveStreamId(streamId) }

    suspend fun setLastLiveCategory(code: String?) = edit { it.applyLastLiveCategory(code) }

    suspend fun setLastMainTab(tab: String) = edit { it.setLastMainTab(tab) }

    suspend fun setLastRadioStreamId(streamId: Int) = edit { it.setLastRadioStreamId(streamId) }

    suspend fun setLastVodStreamId(streamId: Int) = edit { it.setLastVodStreamId(streamId) }

    suspend fun setLastSeriesResumeStorageKey(storageKey: String?) = edit { it.setLastSeriesResumeStorageKey(storageKey) }

    suspend fun setLastCatchupProgressKey(storageKey: String?) = edit { it.applyLastCatchupProgressKey(storageKey) }

    /** The resume position of the catch-up programme under [storageKey], a key that names [channelId] too. */
    suspend fun setContinueCatchupResumePosition(channelId: Int, storageKey: String, positionMs: Long) =
        setResumePositionMs(storageKey, positionMs)

    suspend fun recordVodStreamWatched(streamId: Int) = edit { it.recordVodStreamWatched(streamId) }

    suspend fun recordSeriesWatched(seriesId: Int) = edit(SetSeriesWatched(seriesId))

    suspend fun getResumePositionMs(storageKey: String): Long? =
        ResumePositionFlow(data, resumePositionPreferencesKey(storageKey)).first()

    suspend fun setResumePositionMs(storageKey: String, positionMs: Long) =
        edit { it.setResumePositionMs(resumePositionPreferencesKey(storageKey), positionMs) }

    suspend fun clearResumePosition(storageKey: String) =
        edit { clearResumePositionEdit(it, resumePositionPreferencesKey(storageKey)) }

    /** The catch-up URL style that last worked on a portal (scope `portalUrl|user`), or "". */
    suspend fun getCatchupTrialLabel(scope: String): String =
        runCatching { JSONObject(data.first()[KEY_CATCHUP_TRIAL_LABELS] ?: "{}").optString(scope) }.getOrDefault("")

    suspend fun setCatchupTrialLabel(scope: String, label: String) = edit { prefs ->
        val map = runCatching { JSONObject(prefs[KEY_CATCHUP_TRIAL_LABELS] ?: "{}") }.getOrDefault(JSONObject())
        // A second label for the same scope replaces the first.
        prefs[KEY_CATCHUP_TRIAL_LABELS] = map.put(scope, label).toString()
    }

    private fun bootMirror() = app.getSharedPreferences(BOOT_MIRROR_PREFS, Context.MODE_PRIVATE)

    suspend fun getSplashImageUrl(): String? = SplashImageUrlFlow(data).first()

    suspend fun getSplashCachePath(): String? = SplashCachePathFlow(data).first()

    suspend fun saveBrandingSplash(remoteUrl: String?, cachePath: String?) {
        edit { it.saveBrandingSplash(remoteUrl, cachePath) }
    }

    companion object {
        /** Delays offered for autostart after unlock. */
        val TV_AUTOSTART_BOOT_DELAY_CHOICES_MS: List<Long> = listOf(0L, 5_000L, 10_000L, 20_000L, 30_000L, 60_000L, 120_000L)
    }
}
