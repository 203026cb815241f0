package com.valtenix.tv.ui

import android.app.Application
import android.os.Looper
import android.view.KeyEvent
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.valtenix.common.data.UserPreferencesRepository
import com.valtenix.common.data.dataStore
import com.valtenix.common.viewmodel.PlaybackKind
import com.valtenix.common.viewmodel.PlaybackViewModel
import com.valtenix.tv.TvDriver
import com.valtenix.tv.catalog.TvCatalogService
import com.valtenix.tv.requestVodSeriesBack
import java.io.File
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf
import stubs.XtreamPortalStub

/**
 * The extras route as TvShellContent joins it: the browse shell with the real player, catalog and
 * preferences against the portal stand-in, the VOD/series overlay over immersive playback and the
 * exit prompt, in a plain activity driven by remote keys. No compose test rule: its test
 * dispatcher would resume the screens' coroutines on I/O threads, where the player can't be used.
 */
class ExtrasHarness(dataFile: File = File("stubs/portal-data.json")) {
    val app: Application = ApplicationProvider.getApplicationContext()
    val portal = XtreamPortalStub(dataFile).start()
    val session = TvDriver.account(portal.baseUrl).session
    val prefs = UserPreferencesRepository(app)
    val service = TvCatalogService(appContext = app)
    val vm: PlaybackViewModel

    /** Sections the shell handed over to ("live", "settings"). */
    val handedOver = mutableListOf<String>()

    private val roots = mutableListOf<ViewRootForTest>()
    private lateinit var scenario: ActivityScenario<ComponentActivity>

    init {
        runBlocking { app.dataStore.edit { it.clear() } }
        vm = PlaybackViewModel(app)
        ViewRootForTest.onViewCreatedCallback = { roots += it }
    }

    fun show() {
        scenario = ActivityScenario.launch(ComponentActivity::class.java)
        scenario.onActivity { activity ->
            // A remote, not a touch screen: out of touch mode the screens take focus.
            activity.window.decorView.requestFocusFromTouch()
            activity.setContent {
                val state by vm.state.collectAsState()
                val osdVisible = remember { mutableStateOf(false) }
                val exitPrompt = remember { mutableStateOf(false) }
                val vodFocus = remember { FocusRequester() }
                Box(Modifier.fillMaxSize()) {
                    TvBrowseShellScreen(
                        session, prefs, vm, service,
                        onNavigateToLive = { handedOver += "live" },
                        onOpenSettings = { handedOver += "settings" },
                        onVodSeriesBackDuringPlayback = { requestVodSeriesBack(osdVisible, exitPrompt) },
                    )
                    if (state.hasMedia && state.fullscreen && (state.kind == PlaybackKind.Vod || state.kind == PlaybackKind.Series)) {
                        TvVodPlayerOverlay(
                            Modifier.fillMaxSize(), state, vm, osdVisible.value, vodFocus,
                            onRequestBack = { requestVodSeriesBack(osdVisible, exitPrompt) },
                            onRevealChrome = {
                                osdVisible.value = true
                                vm.revealTransportControls()
                            },
                        )
                    }
                    TvVodSeriesExitDialog(
                        exitPrompt.value,
                        onConfirm = {
                            exitPrompt.value = false
                            osdVisible.value = false
                            vm.setFullscreen(false)
                            vm.stopAndClear()
                        },
                        onDismiss = { exitPrompt.value = false },
                    )
                }
            }
        }
    }

    /** Runs the main looper on a fast clock while the app's I/O and the player's loaders run for real. */
    fun pumpUntil(timeoutMs: Long = 20_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            check(System.currentTimeMillis() < end) {
                "timed out; on screen: ${texts()}; ${vm.state.value}"
            }
            step()
            Thread.sleep(2)
        }
    }

    fun pump(ms: Long = 200) = repeat((ms / 20).toInt()) { step() }

    /** Robolectric draws no frames, and Compose lays out when drawn: each step lays out the roots. */
    @OptIn(ExperimentalComposeUiApi::class)
    private fun step() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        roots.filter { it.view.isAttachedToWindow }.forEach { it.measureAndLayoutForTest() }
    }

    /** Presses and releases a remote key named as in KeyEvent without its prefix. */
    fun key(name: String, times: Int = 1) = repeat(times) {
        val code = KeyEvent.keyCodeFromString("KEYCODE_$name")
        // Screens take focus a short real-time delay after they change (effects' delay() runs on
        // the real clock here), so each key waits for that first.
        settle()
        pumpUntil { nodes(merged = false).any { it.config.getOrNull(SemanticsProperties.Focused) == true } }
        scenario.onActivity {
            it.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
            it.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
        }
        settle()
    }

    private fun settle() = repeat(10) {
        step()
        Thread.sleep(8)
    }

    /** Nodes of the screen and of any dialog over it, merged as a screen reader sees them. */
    private fun nodes(merged: Boolean = true): List<SemanticsNode> =
        roots.filter { it.view.isAttachedToWindow }.flatMap { it.semanticsOwner.getAllSemanticsNodes(mergingEnabled = merged) }

    fun texts(): List<String> = nodes().flatMap { node ->
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text)
    }

    fun waitForText(text: String) = pumpUntil { texts().any { it.contains(text) } }

    /** Clicks the last clickable node with [text], e.g. a dialog's button over the screen. */
    fun click(text: String) {
        val node = nodes().last { n ->
            n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == text } &&
                n.config.getOrNull(SemanticsActions.OnClick) != null
        }
        node.config[SemanticsActions.OnClick].action!!.invoke()
        settle()
    }

    /** Opens a section from the side rail, [steps] entries below (or above) the current one. */
    fun openFromRail(steps: Int) {
        key("DPAD_LEFT")
        waitForText("Browse & continue")
        if (steps >= 0) key("DPAD_DOWN", steps) else key("DPAD_UP", -steps)
        key("DPAD_CENTER")
    }

    /** Replaces the text of the focused screen's text field, as typing on the remote's keyboard does. */
    fun type(text: String) {
        val field = nodes().first { it.config.getOrNull(SemanticsActions.SetText) != null }
        field.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text))
        settle()
    }

    fun playing() = vm.player?.isPlaying == true

    fun position() = vm.player?.currentPosition ?: 0L

    fun stored(key: String) = runBlocking { prefs.getResumePositionMs(key) }

    fun requested(path: String) = portal.requests.any { it.startsWith(path) }

    fun close() {
        ViewRootForTest.onViewCreatedCallback = null
        if (::scenario.isInitialized) scenario.close()
        vm.stopAndClear()
        vm.player?.release()
        service.cancelAllEpgWork()
        portal.stop()
    }
}
