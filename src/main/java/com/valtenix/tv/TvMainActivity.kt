/*
 * Hosts the TV app's Compose content and picks the screen from the auth state: the startup splash
 * while loading, activation for a guest and the shell once signed in. The activity and TvRoot
 * share holdSystemSplash. A pre-draw listener cancels every draw while the flag is true, and
 * TvRoot's first effect clears it. The catalog service is created once in TvRoot and registered on
 * TvApplication, so memory-trim callbacks reach the same instance the shell uses.
 */
package com.valtenix.tv

import android.app.Application
import android.os.Bundle
import android.view.ViewTreeObserver
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.valtenix.common.data.BrandingSplashState
import com.valtenix.common.data.UserPreferencesRepository
import com.valtenix.common.ui.ActivationLoginScreen
import com.valtenix.common.viewmodel.AuthUiState
import com.valtenix.common.viewmodel.AuthViewModel
import com.valtenix.common.viewmodel.PlaybackViewModel
import com.valtenix.tv.catalog.TvCatalogService
import com.valtenix.tv.i18n.LocalTvStrings
import com.valtenix.tv.ui.StartupSplashScreen

/**
 * Launcher activity. The window starts in [R.style.Theme_Bodle_Tv_Splash]; the app theme takes over
 * before the content is set, and the first frame is held back until [TvRoot] releases
 * [holdSystemSplash], so the system splash hands over straight to the Compose splash.
 */
class TvMainActivity : ComponentActivity() {
    /**
     * Starts true so nothing is drawn before composition. TvRoot writes it, and the view tree's
     * pre-draw listener reads it.
     */
    val holdSystemSplash = mutableStateOf(true)

    override fun onCreate(savedInstanceState: Bundle?) {
        setTheme(R.style.Theme_Bodle_Tv)
        super.onCreate(savedInstanceState)
        // One repository is built per activity creation and handed to TvRoot, which passes it on
        // to the shell.
        val prefs = UserPreferencesRepository(application)
        setContent { TvRoot(prefs, this) }
        val content = findViewById<android.view.View>(android.R.id.content)!!
        content.viewTreeObserver.addOnPreDrawListener(
            object : ViewTreeObserver.OnPreDrawListener {
                override fun onPreDraw(): Boolean {
                    // Returning false cancels this frame, and the listener is asked again on the
                    // next pre-draw until the flag drops.
                    if (holdSystemSplash.value) return false
                    // Once the flag is released, the listener removes itself, so later frames skip
                    // the check.
                    content.viewTreeObserver.removeOnPreDrawListener(this)
                    return true
                }
            },
        )
    }
}

@Composable
internal fun TvRoot(
    prefs: UserPreferencesRepository,
    activity: TvMainActivity,
) {
    val authVm: AuthViewModel = viewModel()
    val state by authVm.authState.collectAsStateWithLifecycle()
    val branding by prefs.brandingSplashFlow.collectAsStateWithLifecycle(BrandingSplashState())
    val app = LocalContext.current.applicationContext as Application
    // Keyed on the application, so recompositions and auth-state changes reuse one service. If the
    // application is not a TvApplication, the service still works but is not registered for trim
    // callbacks.
    val catalogService = remember(app) {
        TvCatalogService(appContext = app).also {
            (app as? TvApplication)?.catalogService = it
        }
    }
    val str = LocalTvStrings.current
    // Runs once after the first composition, so the first frame allowed to draw already holds the
    // content for the current auth state.
    LaunchedEffect(Unit) {
        activity.holdSystemSplash.value = false
    }
    when (val s = state) {
        AuthUiState.Loading -> StartupSplashScreen(
            progress = 0.12f,
            statusText = str.t("loading"),
            branding = branding,
        )
        AuthUiState.Guest -> ActivationLoginScreen { code, cb -> authVm.activate(code, cb) }
        is AuthUiState.SignedIn -> {
            // The playback view model is only obtained in the signed-in branch. It is built
            // through AndroidViewModelFactory with the Application and scoped to the current
            // ViewModelStoreOwner, so it survives recomposition.
            val playbackVm: PlaybackViewModel = viewModel(
                factory = ViewModelProvider.AndroidViewModelFactory.getInstance(app),
            )
            TvShell(
                session = s.session,
                portals = s.portals,
                activePortalId = s.activePortalId,
                prefs = prefs,
                authVm = authVm,
                playbackVm = playbackVm,
                catalogService = catalogService,
            )
        }
    }
}
