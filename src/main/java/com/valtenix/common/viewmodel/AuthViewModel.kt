/*
 * Handles device sign-in. It activates a device from a code, syncs the stored device token once at
 * startup, and turns the portal profiles in each Bodle response into Xtream-authenticated portal
 * accounts kept by the preferences repository. authState joins the repository's session, accounts
 * and active id with a startup flag, so the UI sees Loading until that check ends, then Guest or
 * SignedIn. Activation and sync share one path: apply branding and subscription, resolve portals
 * (falling back to one legacy credentials entry), log in to every portal at once, and save only
 * those that return an active user.
 */
package com.valtenix.common.viewmodel

import android.app.Application
import android.content.pm.PackageManager
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.valtenix.common.data.BrandingImageCache
import com.valtenix.common.data.UserPreferencesRepository
import com.valtenix.shared.normalizePortalUrl
import com.valtenix.shared.model.BodleActivateResponse
import com.valtenix.shared.model.BodleBrandingInfo
import com.valtenix.shared.model.BodleCredentialsBundle
import com.valtenix.shared.model.BodlePortalCredentials
import com.valtenix.shared.model.BodlePortalProfile
import com.valtenix.shared.model.BodleSubscriptionInfo
import com.valtenix.shared.model.BodleSyncResponse
import com.valtenix.shared.model.PortalAccount
import com.valtenix.shared.model.isActiveLogin
import com.valtenix.shared.network.BodleApiException
import com.valtenix.shared.network.BodleDeviceApiClient
import com.valtenix.shared.network.XtreamApiClient
import com.valtenix.shared.network.userSessionFromAuth
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class AuthViewModel(application: Application) : AndroidViewModel(application) {
    private val repo = UserPreferencesRepository(application)
    private val xtreamApi = XtreamApiClient()
    private val bodleApi = BodleDeviceApiClient()
    /**
     * Stays false until the init check has ended, whether it passed or threw; authState reports
     * Loading while it is false.
     */
    private val startupAuthCheckComplete = MutableStateFlow(false)

    /**
     * Eager sharing starts collecting at once, so the state is current before any UI subscribes.
     * With no stored active id, SignedIn takes the first account's id, or an empty id when there
     * are no accounts.
     */
    val authState: StateFlow<AuthUiState> = combine(
        repo.sessionFlow,
        repo.portalAccountsFlow,
        repo.activePortalIdFlow,
        startupAuthCheckComplete
    ) { session, portals, activeId, authCheckComplete ->
        when {
            !authCheckComplete -> AuthUiState.Loading
            session == null -> AuthUiState.Guest
            else -> AuthUiState.SignedIn(session, portals, activeId ?: portals.firstOrNull()?.id.orEmpty())
        }
    }.stateIn(viewModelScope, SharingStarted.Eagerly, AuthUiState.Loading)

    init {
        viewModelScope.launch {
            try {
                runStartupAuthCheck()
            } finally {
                // Set in finally so a thrown check still releases the UI from Loading.
                startupAuthCheckComplete.value = true
            }
        }
    }

    /**
     * onResult gets null on success, or else a message. A rejected code reports the subscription's
     * renewal message when there is one.
     */
    fun activate(code: String, onResult: (String?) -> Unit) {
        viewModelScope.launch {
            try {
                val deviceId = repo.getOrCreateDeviceId()
                val response = bodleApi.activate(
                    code = code,
                    deviceId = deviceId,
                    platform = "android-tv",
                    appVersion = appVersionName(),
                )
                if (!response.allowed) {
                    onResult(response.subscription.renewalMessage ?: "Account is not allowed")
                    return@launch
                }
                // Token and revision are stored before any portal logs in, so they remain saved
                // even if every portal then fails.
                repo.saveBodleDeviceAuth(response.deviceToken, response.revision)
                repo.recordBodleOkAt()
                applyBranding(response.branding)
                applySubscription(response.subscription)

                val portals = authenticatePortals(resolvePortals(response))
                if (portals.isEmpty()) {
                    onResult("No valid IPTV portals in activation response")
                    return@launch
                }
                // The first authenticated portal becomes active.
                repo.savePortalAccounts(portals, portals.first().id)
                onResult(null)
            } catch (e: BodleApiException) {
                onResult(e.message ?: "Activation failed")
            } catch (e: Exception) {
                onResult(e.message ?: "Connection failed")
            }
        }
    }

    fun switchPortal(portalId: String) {
        viewModelScope.launch { repo.setActivePortalId(portalId) }
    }

    fun logout() {
        viewModelScope.launch { repo.clearSession() }
    }

    private suspend fun runStartupAuthCheck() {
        syncIfSignedIn()
    }

    /**
     * Sync runs only when both a device token and a session exist.
     */
    private suspend fun syncIfSignedIn() {
        val token = repo.getDeviceToken() ?: return
        if (repo.sessionFlow.first() == null) return
        // Called before the request, so it runs even when the server cannot be reached.
        repo.ensureBodleGraceAnchor()
        try {
            val sync = bodleApi.sync(
                deviceToken = token,
                revision = repo.getBodleRevision(),
                appVersion = appVersionName(),
            )
            if (!sync.allowed) {
                repo.clearSession()
                return
            }
            repo.recordBodleOkAt()
            applySyncResponse(sync, token)
        } catch (e: BodleApiException) {
            // Only these two codes sign the user out. Other API errors keep the cached session.
            if (e.errorCode == "invalid_token" || e.errorCode == "http_401") {
                repo.clearSession()
            }
        } catch (_: Exception) {
            // Offline or transient failure: keep the cached session.
        }
    }

    private suspend fun applySyncResponse(sync: BodleSyncResponse, token: String) {
        applyBranding(sync.branding)
        applySubscription(sync.subscription)

        val profiles = resolvePortals(sync)
        // Accounts are rewritten only when the response yields profiles and is not an unchanged
        // reply with no portals. For example, unchanged=true, no portals and credentials present
        // still resolves to one legacy profile, but this branch skips it. Legacy credentials are
        // applied only when the server reports a change.
        if (profiles.isEmpty() || (sync.unchanged && sync.portals.isEmpty())) {
            if (!sync.unchanged) {
                val updatedCredentials = sync.credentials
                if (updatedCredentials != null) {
                    applyLegacyCredentialsSilently(updatedCredentials)
                }
            }
        } else {
            val accounts = authenticatePortals(profiles)
            if (accounts.isNotEmpty()) {
                // Keeps the previously active portal if it logged in again, else falls back to the
                // first. For example, active "b" with accounts [a, c] gives "a".
                val activeId = repo.activePortalIdFlow.first() ?: accounts.first().id
                val keep = accounts.find { it.id == activeId } ?: accounts.first()
                repo.savePortalAccounts(accounts, keep.id)
            }
        }

        // The revision moves forward only on a change. The token passed in is saved unchanged.
        if (!sync.unchanged) {
            repo.saveBodleDeviceAuth(token, sync.revision)
        }
    }

    private suspend fun applyBranding(branding: BodleBrandingInfo) {
        BrandingImageCache.sync(getApplication(), repo, branding.splashImageUrl)
    }

    private suspend fun applySubscription(subscription: BodleSubscriptionInfo) {
        repo.saveShowStartupAds(subscription.showStartupAds)
    }

    /**
     * Logs in to all profiles concurrently, and awaitAll keeps their order. Null results are
     * removed. An exception from one login cancels the others and propagates to the caller.
     */
    private suspend fun authenticatePortals(profiles: List<BodlePortalProfile>): List<PortalAccount> =
        coroutineScope {
            profiles.map { profile ->
                async {
                    authenticateSinglePortal(profile)
                }
            }.awaitAll().filterNotNull()
        }

    private suspend fun authenticateSinglePortal(profile: BodlePortalProfile): PortalAccount? {
        val creds = profile.credentials
        val portalUrl = normalizePortalUrl(creds.portalUrl)
        val auth = xtreamApi.authenticate(
            portalBaseUrl = portalUrl,
            username = creds.username,
            password = creds.password,
        )
        // A response without user info, or with a login that is not active, skips this portal
        // instead of failing the set.
        val user = auth.user_info ?: return null
        if (!isActiveLogin(user)) return null

        val session = userSessionFromAuth(
            portalUrl = portalUrl,
            typedUsername = creds.username,
            typedPassword = creds.password,
            response = auth,
        )
        // A blank id falls back to the normalized URL, so two blank-id profiles with the same URL
        // get the same id.
        return PortalAccount(
            id = profile.id.ifBlank { portalUrl },
            title = profile.title.ifBlank { "Portal" },
            session = session,
        )
    }

    /**
     * Unlike authenticateSinglePortal, network failures are swallowed here. On success the stored
     * accounts are replaced by a single "Primary" account with id "1".
     */
    private suspend fun applyLegacyCredentialsSilently(creds: BodleCredentialsBundle) {
        val portalUrl = normalizePortalUrl(creds.portalUrl)
        val auth = runCatching {
            xtreamApi.authenticate(portalUrl, creds.username, creds.password)
        }.getOrNull() ?: return
        val user = auth.user_info ?: return
        if (!isActiveLogin(user)) return

        val session = userSessionFromAuth(
            portalUrl = portalUrl,
            typedUsername = creds.username,
            typedPassword = creds.password,
            response = auth,
        )
        val account = PortalAccount(
            id = "1",
            title = "Primary",
            session = session,
        )
        repo.savePortalAccounts(listOf(account), account.id)
    }

    private fun resolvePortals(response: BodleActivateResponse): List<BodlePortalProfile> =
        resolvePortals(response.portals, response.credentials)

    private fun resolvePortals(response: BodleSyncResponse): List<BodlePortalProfile> =
        resolvePortals(response.portals, response.credentials)

    private fun resolvePortals(
        portals: List<BodlePortalProfile>,
        credentials: BodleCredentialsBundle?,
    ): List<BodlePortalProfile> {
        // An explicit portal list always wins. The legacy bundle is used only when that list is
        // empty and its URL is not blank.
        if (portals.isNotEmpty()) return portals
        val legacy = credentials ?: return emptyList()
        if (legacy.portalUrl.isBlank()) return emptyList()
        return listOf(
            BodlePortalProfile(
                id = "1",
                title = "Primary",
                credentials = BodlePortalCredentials(
                    portalUrl = legacy.portalUrl,
                    username = legacy.username,
                    password = legacy.password,
                ),
            ),
        )
    }

    /**
     * Falls back to "1.0.0" when versionName is null or the package lookup fails.
     */
    private fun appVersionName(): String = try {
        getApplication<Application>().packageManager
            .getPackageInfo(getApplication<Application>().packageName, 0).versionName ?: "1.0.0"
    } catch (_: PackageManager.NameNotFoundException) {
        "1.0.0"
    }
}
