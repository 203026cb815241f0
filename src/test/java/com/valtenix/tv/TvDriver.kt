package com.valtenix.tv

import android.app.Application
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.os.SystemClock
import android.view.InputDevice
import android.view.KeyEvent
import android.view.Window
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.datastore.preferences.core.edit
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.platform.app.InstrumentationRegistry
import androidx.test.runner.lifecycle.ActivityLifecycleCallback
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry
import androidx.test.runner.lifecycle.Stage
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
 *
 * No compose test rule: its test dispatcher would resume the screens' coroutines on the I/O
 * threads that finished their work, where the player can't be used. The driver runs the
 * activity's own main looper on a fast clock and lays out its windows, while the app's I/O, the
 * player's loaders and the effects' delays run on real threads and the real clock.
 */
class TvDriver {
    /**
     * Shared by every test of a sandbox, so its DataStore is cleared in init.
     */
    val app: Application = ApplicationProvider.getApplicationContext()
    val licensing = LicensingStub().start()
    val portal = XtreamPortalStub().start()
    val prefs = UserPreferencesRepository(app)
    /**
     * Null until launch; withActivity before launch throws.
     */
    private var scenario: ActivityScenario<TvMainActivity>? = null
    /**
     * Every compose root ever created; detached ones are filtered where used.
     */
    private val roots = mutableListOf<ViewRootForTest>()
    /**
     * Numbers the PNGs in the order taken, e.g. "03-start.png".
     */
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
        // The screen and each dialog over it get a compose root of their own.
        ViewRootForTest.onViewCreatedCallback = { roots += it }
    }

    /** Stores what an activated device holds: portal accounts, the active one, maybe a device token. */
    fun storeSignedIn(accounts: List<PortalAccount> = listOf(account(portal.baseUrl)), deviceToken: String? = null) = runBlocking {
        // The first account becomes the active one; an empty list throws.
        prefs.savePortalAccounts(accounts, accounts.first().id)
        if (deviceToken != null) prefs.saveBodleDeviceAuth(deviceToken, 1)
    }

    /**
     * Robolectric runs frames back to back: the activity's hold on its first frame (which its first
     * composition releases on a device) can keep the start drawing no frame forever, so it goes at once.
     */
    private val firstFrame = ActivityLifecycleCallback { activity, stage ->
        if (stage == Stage.CREATED && activity is TvMainActivity) activity.holdSystemSplash.value = false
    }

    /** Starts the activity; with the splash's endless animation the start returns once the splash is gone. */
    fun launch(): TvDriver {
        // Added before the launch, so the callback sees CREATED.
        ActivityLifecycleMonitorRegistry.getInstance().addLifecycleCallback(firstFrame)
        // A remote, not a touch screen: the box is out of touch mode as a whole, new windows (dialogs)
        // included, so the screens and dialogs take the focus they ask for.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false)
        // Launched after the callback and touch mode are set up.
        scenario = ActivityScenario.launch(TvMainActivity::class.java)
        withActivity {
            // Compose lays out as it draws, and Robolectric draws no frame: each frame's pass lays out
            // the windows instead, as a device's draw would, before the next frame's work.
            it.window.decorView.viewTreeObserver.addOnPreDrawListener {
                // True lets the pass go on.
                layOut()
                true
            }
        }
        return this
    }

    /** Waits until the catalogue's startup load has finished (the splash is gone). */
    fun waitForStartup() = waitFor(60_000) { (app as TvApplication).catalogService?.startupState?.value?.isReady == true }

    fun withActivity(block: (TvMainActivity) -> Unit) {
        scenario!!.onActivity(block)
    }

    @OptIn(ExperimentalComposeUiApi::class)
    private fun layOut() = roots.filter { it.view.isAttachedToWindow }.forEach { it.measureAndLayoutForTest() }

    /** One step: the main looper's clock runs 20 ms, then the windows are laid out (Robolectric draws no frames). */
    private fun step() {
        // Runs main-looper work due in the next 20 ms of its clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        layOut()
    }

    /** Lets the app run a moment: work posted to the main thread and short real-time delays. */
    fun idle() = repeat(10) {
        // One idle: 200 ms of main-looper time and 80 ms of real sleep for the I/O threads.
        step()
        Thread.sleep(8)
    }

    /** Waits for [what], stepping the main looper while the app's I/O runs on real threads. */
    fun waitFor(timeoutMs: Long = 10_000, what: () -> Boolean) {
        // The predicate is tested before the deadline, so a true result late still passes.
        val end = System.currentTimeMillis() + timeoutMs
        while (!what()) {
            if (System.currentTimeMillis() > end) throw AssertionError("timed out after $timeoutMs ms; on screen: ${texts()}")
            step()
            // Gives real threads time between steps.
            Thread.sleep(2)
        }
    }

    /** Waits until [text] is part of a text on screen. */
    fun waitForText(text: String, timeoutMs: Long = 15_000) = try {
        // Matches part of a text, not the whole text.
        waitFor(timeoutMs) { texts().any { it.contains(text) } }
    } catch (e: AssertionError) {
        // Names the text sought and keeps the timeout as cause.
        throw AssertionError("\"$text\" not shown in $timeoutMs ms; on screen: ${texts()}", e)
    }

    /** The activity's PlaybackViewModel, the one the screens share. */
    fun playbackViewModel(): PlaybackViewModel {
        var vm: PlaybackViewModel? = null
        // The activity as owner with the same factory returns the instance the screens already
        // hold.
        withActivity { vm = ViewModelProvider(it, ViewModelProvider.AndroidViewModelFactory.getInstance(app))[PlaybackViewModel::class.java] }
        return vm!!
    }

    /**
     * "dpad_down" becomes KEYCODE_DPAD_DOWN; an unknown name fails at once.
     */
    private fun code(name: String) = KeyEvent.keyCodeFromString("KEYCODE_" + name.trim().uppercase()).also {
        require(it != KeyEvent.KEYCODE_UNKNOWN) { "Unknown key $name" }
    }

    /** Sends key events as a remote does (D-pad source), to the window in front: an open dialog, else the activity. */
    private fun send(vararg events: KeyEvent) {
        // Screens take focus a short real-time delay after they change: wait for that first.
        idle()
        // No focus after 3 s is no error: the keys still go out, and the first D-pad press may
        // give it.
        runCatching { waitFor(3_000) { nodes(merged = false).any { it.config.getOrNull(SemanticsProperties.Focused) == true } } }
        withActivity {
            // The last dialog still showing is the one in front.
            val dialog = ShadowDialog.getShownDialogs().lastOrNull { d -> d.isShowing }
            val front: Window.Callback = dialog ?: it
            val decor = (dialog?.window ?: it.window).decorView
            for (e in events) {
                // Rebuilt to carry the remote's device id and source.
                val remote = KeyEvent(e.downTime, e.eventTime, e.action, e.keyCode, e.repeatCount, 0, REMOTE.id, 0, 0, REMOTE_SOURCE)
                shadowOf(remote).setDevice(REMOTE)
                val handled = front.dispatchKeyEvent(remote)
                // A D-pad press with nothing focused in the window gives it its default focus, as the view root does.
                val dpad = e.keyCode in KeyEvent.KEYCODE_DPAD_UP..KeyEvent.KEYCODE_DPAD_RIGHT
                // Only on an unhandled press, with nothing focused.
                if (!handled && dpad && e.action == KeyEvent.ACTION_DOWN && decor.findFocus() == null) decor.restoreDefaultFocus()
            }
        }
        idle()
    }

    /** Presses and releases a key named as in KeyEvent without its prefix, e.g. DPAD_DOWN or BACK. */
    fun key(name: String, times: Int = 1) = repeat(times) {
        val t = SystemClock.uptimeMillis()
        // Press and release at the same instant: a short press.
        send(KeyEvent(t, t, KeyEvent.ACTION_DOWN, code(name), 0), KeyEvent(t, t, KeyEvent.ACTION_UP, code(name), 0))
    }

    /** Holds a key: its press, one auto-repeat (as a remote sends while held), then the release. */
    fun hold(name: String) {
        val t = SystemClock.uptimeMillis()
        // Repeat count 1 at +500 ms marks a long press; release at +600 ms.
        send(
            KeyEvent(t, t, KeyEvent.ACTION_DOWN, code(name), 0),
            KeyEvent(t, t + 500, KeyEvent.ACTION_DOWN, code(name), 1),
            KeyEvent(t, t + 600, KeyEvent.ACTION_UP, code(name), 0),
        )
    }

    /** Opens the live or radio quick menu (OK held) and chooses the entry [slot] places to the right. */
    fun quickMenu(slot: Int) {
        hold("DPAD_CENTER")
        // The menu is open once "Guide" shows.
        waitForText("Guide")
        repeat(slot) { key("DPAD_RIGHT") }
        key("DPAD_CENTER")
    }

    /** Signed in, tunes the first channel and opens the movies and series hub from the live quick menu. */
    fun openExtras() {
        storeSignedIn()
        launch()
        waitForStartup()
        waitForText("News One HD")
        key("DPAD_CENTER")
        waitForText("Next: ")
        quickMenu(3)
        waitForText("Recently added")
    }

    /** Back hides the OSD (unless its timeout did), the next Back asks, and the prompt's Back leaves playback. */
    fun leavePlayback() {
        key("BACK")
        // If the OSD's timeout already hid it, the first Back has asked.
        if (texts().none { it.contains("Exit playback?") }) key("BACK")
        waitForText("Exit playback?")
        // The prompt's button, last among nodes with this text.
        click("Back")
        // Playback has ended once the player holds no media.
        waitFor { !playbackViewModel().state.value.hasMedia }
    }

    /** Opens a section from the extras side rail, [steps] entries below (or above) the current one. */
    fun openFromRail(steps: Int) {
        key("DPAD_LEFT")
        waitForText("Browse & continue")
        // Negative steps go up: -2 sends two DPAD_UP.
        if (steps >= 0) key("DPAD_DOWN", steps) else key("DPAD_UP", -steps)
        key("DPAD_CENTER")
    }

    /** Types [text] into the focused text field, as the remote's on-screen keyboard does. */
    fun type(text: String) {
        // The first focused node that takes inserted text; throws if none has focus.
        val field = nodes(merged = false).first {
            it.config.getOrNull(SemanticsProperties.Focused) == true && it.config.getOrNull(SemanticsActions.InsertTextAtCursor) != null
        }
        // Inserts at the cursor; text already in the field stays.
        field.config[SemanticsActions.InsertTextAtCursor].action!!.invoke(AnnotatedString(text))
        idle()
    }

    /** Clicks the last clickable node with [text], e.g. a dialog's button over the screen. */
    fun click(text: String) {
        // Last, as dialog roots are created after the screen's, so a dialog's button wins over one
        // under it.
        val node = nodes().last { n ->
            n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == text } && n.config.getOrNull(SemanticsActions.OnClick) != null
        }
        // Runs on the main thread, through the activity.
        withActivity { node.config[SemanticsActions.OnClick].action!!.invoke() }
        idle()
    }

    /** Scrolls the last scrollable list on screen, down then up, until [text] is in it. */
    fun scrollTo(text: String) {
        // Up to 40 scrolls of 300 px down, then 40 up, before failing.
        for (dy in listOf(300f, -300f)) repeat(40) {
            // The whole text must match, not part of it.
            if (texts().contains(text)) return
            // With no scrollable list on screen, only idles.
            nodes().lastOrNull { it.config.getOrNull(SemanticsActions.ScrollBy) != null }?.let { list ->
                withActivity { list.config[SemanticsActions.ScrollBy].action!!.invoke(0f, dy) }
            }
            idle()
        }
        throw AssertionError("\"$text\" not found in the list; on screen: ${texts()}")
    }

    /** The first node (unmerged) whose text is [text]. */
    fun find(text: String): SemanticsNode =
        nodes(merged = false).first { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == text } }

    /** Closes the activity and starts it again, as the next start of the app. */
    fun restart(): TvDriver {
        // Stored preferences stay, so the next start sees what this one saved.
        scenario?.close()
        return launch()
    }

    /** Nodes of the screen and of any dialog over it; merged as a screen reader sees them, or one per composable. */
    private fun nodes(merged: Boolean = true): List<SemanticsNode> =
        roots.filter { it.view.isAttachedToWindow }.flatMap { it.semanticsOwner.getAllSemanticsNodes(mergingEnabled = merged) }

    /**
     * Includes text fields' content, so typed text can be read back.
     */
    fun texts(): List<String> = nodes(merged = false).flatMap { node ->
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text)
    }

    /** Draws the window into a PNG under target/screens and returns the file. */
    fun screenshot(name: String): File {
        // -Dscreens.dir overrides the folder.
        val dir = File(System.getProperty("screens.dir", "target/screens")).apply { mkdirs() }
        val file = File(dir, "%02d-%s.png".format(++shots, name))
        withActivity { activity ->
            val view = activity.window.decorView
            // Needs a laid-out window: a zero width or height throws.
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        return file
    }

    fun close() {
        scenario?.close()
        ActivityLifecycleMonitorRegistry.getInstance().removeLifecycleCallback(firstFrame)
        // Cleared so roots of later tests are not added to this list.
        ViewRootForTest.onViewCreatedCallback = null
        // The catalog's EPG work outlives the activity; stopped here, it cannot post into the next test.
        (app as TvApplication).catalogService?.let { service ->
            val scope = TvCatalogService::class.java.getDeclaredField("epgScope").apply { isAccessible = true }
            (scope.get(service) as CoroutineScope).cancel()
        }
        // The stand-ins stop before the last idle, so requests still in flight fail and their coroutines
        // resume now. Compose's UI dispatcher is one per sandbox: work posted to it after the last idle
        // is dropped with the looper's queue at the test's end, and it then waits on that post for good.
        licensing.stop()
        // Stopped before the idles, so requests still in flight fail now.
        portal.stop()
        idle()
        // Runs what those failures posted, before the looper's queue is dropped.
        shadowOf(Looper.getMainLooper()).idle()
    }

    companion object {
        /** A remote control's keys come from a keyboard device with a D-pad. */
        private const val REMOTE_SOURCE = InputDevice.SOURCE_KEYBOARD or InputDevice.SOURCE_DPAD

        /** The remote as an input device: not a virtual keyboard, so text fields let its D-pad move focus. */
        private val REMOTE = InputDevice.Builder().setId(7).setName("remote").setSources(REMOTE_SOURCE).build()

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
