/*
 * Handles D-pad and remote key presses for the radio screen and returns true when a key was
 * consumed. Only key-down events are considered. They pass through layered modes in a fixed order:
 * the technical-info panel, the quick menu, the fullscreen radio session with the overlay hidden,
 * and then the two-column category and station browser. The first mode whose condition matches
 * returns, so at most one mode acts on a key. The handler shares state with the UI only by writing
 * the mutable state holders it was given.
 */
package com.valtenix.tv.ui

import android.view.KeyEvent as AndroidKeyEvent
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

import com.valtenix.common.data.UserPreferencesRepository
import com.valtenix.common.viewmodel.PlaybackUiState
import com.valtenix.common.viewmodel.PlaybackViewModel
import com.valtenix.shared.model.UserSession
import com.valtenix.shared.model.XtreamCategory
import com.valtenix.shared.model.XtreamLiveStream

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Implementing the function type lets an instance be passed wherever a (KeyEvent) -> Boolean
 * callback is expected. Plain values such as catCount and filtered are fixed at construction, so
 * they are only as current as the instance.
 */
internal class TvRadioKeyHandler(
    private val quickMenuContextActive: Boolean,
    private val onNavigateToLive: () -> Unit,
    private val onNavigateToCatchup: () -> Unit,
    private val onNavigateToExtras: () -> Unit,
    private val onNavigateToRadio: () -> Unit,
    private val onOpenSettings: () -> Unit,
    private val radioSessionUi: Boolean,
    private val catCount: Int,
    private val categoriesWithRadio: List<XtreamCategory>,
    private val filtered: List<XtreamLiveStream>,
    private val technicalInfoOpen: MutableState<Boolean>,
    private val quickOpen: MutableState<Boolean>,
    private val focusRequester: FocusRequester,
    private val quickIdx: MutableIntState,
    private val selectedStation: MutableState<XtreamLiveStream?>,
    private val scope: CoroutineScope,
    private val prefs: UserPreferencesRepository,
    private val overlayVisible: MutableState<Boolean>,
    private val chIdx: MutableIntState,
    private val session: UserSession?,
    private val playbackViewModel: PlaybackViewModel,
    private val mainCol: MutableState<RadioMainCol>,
    private val catFocusIdx: MutableIntState,
    private val selectedCategory: MutableState<String?>,
    private val playbackState: State<PlaybackUiState>,
) : (androidx.compose.ui.input.key.KeyEvent) -> Boolean {
    override fun invoke(keyEvent: androidx.compose.ui.input.key.KeyEvent): Boolean = handleKey(keyEvent)

    private fun handleKey(ev: KeyEvent): Boolean {
        // Ignoring key-up means each press acts once and is not repeated on release.
        if (ev.type != KeyEventType.KeyDown) return false
        // While the panel is open, any key other than Back, Escape or Up returns false here and
        // never reaches the modes below.
        if (technicalInfoOpen.value) {
            return when (ev.key) {
                Key.Back, Key.Escape, Key.DirectionUp -> {
                    technicalInfoOpen.value = false
                    // The quick menu is closed as well, so leaving the panel returns to the
                    // content and not to the menu that opened it.
                    quickOpen.value = false
                    // requestFocus can throw when the requester is not attached to a node;
                    // runCatching keeps closing the panel from failing.
                    runCatching { focusRequester.requestFocus() }
                    true
                }
                else -> false
            }
        }
        // If the quick-menu context is inactive, an open flag is ignored and keys fall through to
        // the later modes.
        if (quickOpen.value && quickMenuContextActive) {
            // The quick menu has seven entries and wraps around.
            return when (ev.key) {
                Key.Back, Key.Escape -> {
                    quickOpen.value = false
                    true
                }
                Key.DirectionLeft -> {
                    // Adding QUICK_MENU_LEN before the modulo keeps the index non-negative: from 0,
                    // Left gives the last slot.
                    quickIdx.intValue = (quickIdx.intValue - 1 + QUICK_MENU_LEN) % QUICK_MENU_LEN
                    true
                }
                Key.DirectionRight -> {
                    // From the last slot, 6, Right gives (6 + 1) % 7 = 0.
                    quickIdx.intValue = (quickIdx.intValue + 1) % QUICK_MENU_LEN
                    true
                }
                Key.DirectionUp -> {
                    quickOpen.value = false
                    true
                }
                Key.DirectionDown -> {
                    quickOpen.value = false
                    true
                }
                Key.Enter, Key.NumPadEnter, Key.DirectionCenter -> {
                    // The menu is closed before the chosen action runs. Slot 1 does nothing when
                    // no station is selected, and any index outside 0 to 5 opens settings.
                    quickOpen.value = false
                    when (quickIdx.intValue) {
                        0 -> onNavigateToLive()
                        1 ->
                            selectedStation.value?.let { st ->
                                scope.launch { toggleFavoriteStream(prefs, st) }
                            }
                        2 -> onNavigateToCatchup()
                        3 -> onNavigateToExtras()
                        4 -> onNavigateToRadio()
                        // The panel then takes precedence over every other mode on later keys.
                        5 -> technicalInfoOpen.value = true
                        else -> onOpenSettings()
                    }
                    true
                }
                else -> false
            }
        }
        // This is fullscreen playback: it applies only in the radio session UI while the overlay
        // is hidden.
        if (radioSessionUi && !overlayVisible.value) {
            return when {
                // Both the native keycode and the Compose Key are checked, so either mapping of
                // the channel button triggers a zap.
                ev.nativeKeyEvent.keyCode == AndroidKeyEvent.KEYCODE_CHANNEL_UP || ev.key == Key.ChannelUp -> {
                    // The last argument is the step: +1 moves to the next station in filtered and
                    // -1 to the previous one.
                    zapRadio(filtered, selectedStation, chIdx, scope, session, playbackViewModel, prefs, overlayVisible, +1)
                    true
                }
                ev.nativeKeyEvent.keyCode == AndroidKeyEvent.KEYCODE_CHANNEL_DOWN || ev.key == Key.ChannelDown -> {
                    zapRadio(filtered, selectedStation, chIdx, scope, session, playbackViewModel, prefs, overlayVisible, -1)
                    true
                }
                ev.key == Key.DirectionDown -> {
                    // Down always opens the quick menu on its first slot.
                    quickIdx.intValue = 0
                    quickOpen.value = true
                    true
                }
                ev.key == Key.Enter || ev.key == Key.NumPadEnter || ev.key == Key.DirectionCenter -> {
                    // Showing the overlay disables this block on the next key, so keys go on to
                    // the browser below.
                    overlayVisible.value = true
                    true
                }
                else -> false
            }
        }
        // All four directions and Enter are consumed even when nothing changes, so the key does
        // not leave the screen.
        return when (ev.key) {
            Key.DirectionLeft -> {
                if (mainCol.value == RadioMainCol.Ch) mainCol.value = RadioMainCol.Cats
                true
            }
            Key.DirectionRight -> {
                if (mainCol.value == RadioMainCol.Cats) mainCol.value = RadioMainCol.Ch
                true
            }
            Key.DirectionUp -> {
                if (mainCol.value == RadioMainCol.Cats && catCount > 0) {
                    // Category index 0 is favorites, 1 sets the selection to null, and k ≥ 2 is
                    // categoriesWithRadio[k - 2]. For example, with catCount 5, Up from 0 gives (0
                    // - 1 + 5) % 5 = 4, which maps to entry 2. getOrNull yields null if the index
                    // runs past the list.
                    val ni = (catFocusIdx.intValue - 1 + catCount) % catCount
                    catFocusIdx.intValue = ni
                    selectedCategory.value =
                        when (ni) {
                            0 -> FAVORITES_GROUP_ID
                            1 -> null
                            else -> categoriesWithRadio.getOrNull(ni - 2)?.category_id
                        }
                } else if (mainCol.value == RadioMainCol.Ch && filtered.isNotEmpty()) {
                    val n = filtered.size
                    // With 10 stations, Up from 0 wraps to 9.
                    chIdx.intValue = (chIdx.intValue - 1 + n) % n
                }
                true
            }
            Key.DirectionDown -> {
                if (mainCol.value == RadioMainCol.Cats && catCount > 0) {
                    // With catCount 5, Down from 4 gives 0, which selects favorites again.
                    val ni = (catFocusIdx.intValue + 1) % catCount
                    catFocusIdx.intValue = ni
                    selectedCategory.value =
                        when (ni) {
                            0 -> FAVORITES_GROUP_ID
                            1 -> null
                            else -> categoriesWithRadio.getOrNull(ni - 2)?.category_id
                        }
                } else if (mainCol.value == RadioMainCol.Ch && filtered.isNotEmpty()) {
                    val n = filtered.size
                    chIdx.intValue = (chIdx.intValue + 1) % n
                }
                true
            }
            Key.Enter, Key.NumPadEnter, Key.DirectionCenter -> {
                if (mainCol.value == RadioMainCol.Ch && filtered.isNotEmpty()) {
                    // Passes the station at the focused channel index, together with the current
                    // playback state, to selectStationOrToggle.
                    selectStationOrToggle(
                        selectedStation,
                        playbackState,
                        overlayVisible,
                        scope,
                        session,
                        playbackViewModel,
                        prefs,
                        filtered[chIdx.intValue],
                    )
                }
                true
            }
            else -> false
        }
    }
}
