package com.valtenix.tv

import android.app.Application
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.ComposeTimeoutException
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.datastore.preferences.core.edit
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.valtenix.common.data.UserPreferencesRepository
import com.valtenix.common.data.dataStore
import com.valtenix.common.viewmodel.PlaybackViewModel
import com.valtenix.shared.model.PortalAccount
import com.valtenix.shared.model.UserSession
import com.valtenix.tv.catalog.TvCatalogService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import stubs.LicensingStub
import stubs.XtreamPortalStub
import java.io.File
import java.time.Duration

/**
 * Runs [TvMainActivity] in Robolectric as a person with a remote would: starts the stand-ins on
 * loopback, points the app at them, optionally stores a signed-in device first, then sends keys,
 * writes PNGs of the screen and reads the texts on it. Shared by the job tests and [Launcher].
 */
class TvDriver(private val rule: ComposeTestRule) {
    val app: Application = ApplicationProvider.getApplicationContext()
    val licensing = LicensingStub().start()
    val portal = XtreamPortalStub().start()
    val prefs = UserPreferencesRepository(app)
    private var scenario: ActivityScenario<TvMainActivity>? = null
    private var shots = 0

    init {
        System.setProperty("bodle.licensing.url", licensing.baseUrl)
        // One DataStore serves every test of a sandbox: start each from a fresh install.
        runBlocking { app.dataStore.edit { it.clear() } }
        // Robolectric's default network has no capabilities; a connected box reports internet.
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    /** Stores what an activated device holds: portal accounts, the active one, maybe a device token. */
    fun storeSignedIn(accounts: List<PortalAccount> = listOf(account(portal.baseUrl)), deviceToken: String? = null) = runBlocking {
        prefs.savePortalAccounts(accounts, accounts.first().id)
        if (deviceToken != null) prefs.saveBodleDeviceAuth(deviceToken, 1)
    }

    fun launch(): TvDriver {
        scenario = ActivityScenario.launch(TvMainActivity::class.java)
        rule.waitForIdle()
        withActivity { it.window.decorView.requestFocusFromTouch() }
        return this
    }

    fun withActivity(block: (TvMainActivity) -> Unit) {
        scenario!!.onActivity(block)
    }

    /** Waits for [what] while letting the main looper's clock run (timers posted on the main thread). */
    fun waitFor(timeoutMs: Long = 10_000, what: () -> Boolean) = rule.waitUntil(timeoutMs) {
        withActivity { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)) }
        what()
    }

    /** The activity's PlaybackViewModel, the one the screens share. */
    fun playbackViewModel(): PlaybackViewModel {
        var vm: PlaybackViewModel? = null
        withActivity { vm = ViewModelProvider(it, ViewModelProvider.AndroidViewModelFactory.getInstance(app))[PlaybackViewModel::class.java] }
        return vm!!
    }

    /** Presses and releases a key named as in KeyEvent without its prefix, e.g. DPAD_DOWN or BACK. */
    fun key(name: String) {
        val code = KeyEvent.keyCodeFromString("KEYCODE_" + name.trim().uppercase())
        require(code != KeyEvent.KEYCODE_UNKNOWN) { "Unknown key $name" }
        withActivity {
            // As on a device, the key goes to the window in front: an open dialog, else the activity.
            val dialog = ShadowDialog.getShownDialogs().lastOrNull { d -> d.isShowing }
            for (action in listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP)) {
                if (dialog != null) dialog.dispatchKeyEvent(KeyEvent(action, code)) else it.dispatchKeyEvent(KeyEvent(action, code))
            }
        }
        rule.waitForIdle()
    }

    /** Holds a key: its press, one auto-repeat (as a remote sends while held), then the release. */
    fun hold(name: String) {
        val code = KeyEvent.keyCodeFromString("KEYCODE_" + name.trim().uppercase())
        val t = SystemClock.uptimeMillis()
        withActivity {
            it.dispatchKeyEvent(KeyEvent(t, t, KeyEvent.ACTION_DOWN, code, 0))
            it.dispatchKeyEvent(KeyEvent(t, t + 500, KeyEvent.ACTION_DOWN, code, 1))
            it.dispatchKeyEvent(KeyEvent(t, t + 600, KeyEvent.ACTION_UP, code, 0))
        }
        rule.waitForIdle()
    }

    /** Closes the activity and starts it again, as the next start of the app. */
    fun restart(): TvDriver {
        scenario?.close()
        return launch()
    }

    /** Waits (real time, the app's I/O runs on real threads) until [text] is on screen. */
    fun waitForText(text: String, timeoutMs: Long = 15_000) {
        try {
            rule.waitUntil(timeoutMs) { texts().any { it.contains(text) } }
        } catch (e: ComposeTimeoutException) {
            throw AssertionError("\"$text\" not shown in $timeoutMs ms; on screen: ${texts()}", e)
        }
    }

    fun texts(): List<String> {
        val out = mutableListOf<String>()
        fun walk(node: SemanticsNode) {
            node.config.getOrNull(SemanticsProperties.Text)?.forEach { out += it.text }
            node.config.getOrNull(SemanticsProperties.EditableText)?.let { out += it.text }
            node.children.forEach(::walk)
        }
        rule.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes(false).forEach(::walk)
        return out
    }

    /** Draws the window into a PNG under target/screens and returns the file. */
    fun screenshot(name: String): File {
        val dir = File(System.getProperty("screens.dir", "target/screens")).apply { mkdirs() }
        val file = File(dir, "%02d-%s.png".format(++shots, name))
        withActivity { activity ->
            val view = activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        return file
    }

    fun close() {
        scenario?.close()
        // The catalog's EPG work outlives the activity; stopped here, it cannot post into the next test.
        (app as TvApplication).catalogService?.let { service ->
            val scope = TvCatalogService::class.java.getDeclaredField("epgScope").apply { isAccessible = true }
            (scope.get(service) as CoroutineScope).cancel()
        }
        shadowOf(Looper.getMainLooper()).idle()
        licensing.stop()
        portal.stop()
    }

    companion object {
        /** A portal account as an activated device stores it. */
        fun account(
            portalUrl: String,
            id: String = "1",
            title: String = "Primary",
            expiresAt: Long = System.currentTimeMillis() + 30L * 24 * 3600 * 1000,
        ) = PortalAccount(
            id = id,
            title = title,
            session = UserSession(
                portalUrl = portalUrl,
                username = "demo",
                password = "demo123",
                userInfo = com.valtenix.shared.model.XtreamUserInfo(username = "demo", password = "demo123", auth = 1, status = "Active"),
                serverInfo = com.valtenix.shared.model.XtreamServerInfo(),
                expiresAt = expiresAt,
            ),
        )
    }
}
