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
    private val app: Application = application
    private val store = application.dataStore
    private val data: Flow<Preferences> = store.data

    val sessionFlow: Flow<UserSession?> = ActiveSessionFlow(data, this)
    val portalAccountsFlow: Flow<List<PortalAccount>> = PortalAccountsFlow(data, this)
    val activePortalIdFlow: Flow<String?> = ActivePortalIdFlow(data)
    val brandingSplashFlow: Flow<BrandingSplashState> = BrandingSplashStateFlow(data)

    private suspend fun edit(block: suspend (MutablePreferences) -> Unit) {
        store.edit { block(it) }
    }

    /** The stored session; when none is stored, the active portal account's session. */
    internal fun resolveActiveSession(prefs: Preferences): UserSession? {
        prefs[KEY_SESSION]?.let { raw ->
            runCatching { xtreamJson.decodeFromString(UserSession.serializer(), raw) }.getOrNull()?.let { return it }
        }
        val accounts = resolvePortalAccounts(prefs)
        val activeId = prefs[KEY_ACTIVE_PORTAL_ID]
        return (accounts.find { it.id == activeId } ?: accounts.firstOrNull())?.session
    }

    internal fun resolvePortalAccounts(prefs: Preferences): List<PortalAccount> {
        val raw = prefs[KEY_PORTAL_ACCOUNTS]?.takeIf { it.isNotBlank() } ?: return emptyList()
        return runCatching {
            xtreamJson.decodeFromString(ListSerializer(PortalAccount.serializer()), raw)
        }.getOrDefault(emptyList())
    }

    suspend fun getOrCreateDeviceId(): String {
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
        if (UserPreferencesRepositoryGetLastBodleOkAtFlow(data).first() == null) recordBodleOkAt()
    }

    suspend fun saveShowStartupAds(enabled: Boolean) {
        edit { it.saveShowStartupAds(enabled) }
    }

    suspend fun savePortalAccounts(accounts: List<PortalAccount>, activePortalId: String) {
        val active = accounts.find { it.id == activePortalId } ?: accounts.firstOrNull()
        edit { it.savePortalAccounts(accounts, active, activePortalId) }
    }

    suspend fun setActivePortalId(portalId: String) {
        val account = portalAccountsFlow.first().find { it.id == portalId } ?: return
        edit { it.setActivePortalId(portalId, account) }
    }

    /** Signs out: drops the session, accounts, device token and splash, keeping the device id. */
    suspend fun clearSession() {
        val autostart = Ref.BooleanRef()
        val hadAutostartKey = Ref.BooleanRef()
        val splashPath = Ref.ObjectRef<String?>()
        edit { clearSessionEdit(it, autostart, hadAutostartKey, splashPath) }
        splashPath.element?.let { runCatching { File(it).delete() } }
        if (hadAutostartKey.element) {
            app.getSharedPreferences(BOOT_MIRROR_PREFS, Context.MODE_PRIVATE).edit()
                .putBoolean(BOOT_MIRROR_AUTOSTART_KEY, autostart.element).apply()
        }
    }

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
