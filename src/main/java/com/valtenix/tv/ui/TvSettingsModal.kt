/*
 * Draws the settings modal as a dimmed overlay and switches between the settings list and seven
 * sub-pages. Each preference flow is collected into a state with a fallback value, and each
 * sub-page has its own visibility flag. The first true flag, in the order of the when below, picks
 * the page drawn. One FocusRequester, firstRowFocus, is attached to whichever page is showing and
 * is focused again whenever the page changes. Every row is built on SettingsRowFrame, so all rows
 * share the same focus look and click behavior.
 */
package com.valtenix.tv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.valtenix.common.data.AppSettings
import com.valtenix.common.data.UserPreferencesRepository
import com.valtenix.shared.model.UserSession
import com.valtenix.shared.model.XtreamCategory
import com.valtenix.tv.i18n.AppLocale
import com.valtenix.tv.i18n.LocalTvStrings
import com.valtenix.tv.i18n.TvStrings
import com.valtenix.tv.theme.BodleColors
import com.valtenix.tv.theme.TvTextScale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The settings panel over the shell. The shell keeps it composed and closes it on Back; while
 * [visible] is false it draws nothing and holds no state, so it always reopens on the list. It
 * shows one page at a time: the settings list, or the picker or PIN editor a row opened, which
 * gives way to the list again once a choice is made.
 */
@Composable
fun TvSettingsModal(
    visible: Boolean,
    session: UserSession,
    prefs: UserPreferencesRepository,
    onDismiss: () -> Unit,
    onLogout: () -> Unit,
) {
    // The return comes before any remember, so the flags and the draft leave the composition while
    // the modal is hidden and start again as false and empty.
    if (!visible) return
    val strings = LocalTvStrings.current
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // Initial values are the repository's own defaults, so nothing flips once the store answers.
    val uiLocaleCode = prefs.uiLocaleFlow.collectAsStateWithLifecycle("en")
    val textScaleCode = prefs.tvTextScaleFlow.collectAsStateWithLifecycle("large")
    val liveListThemeCode = prefs.liveListThemeFlow.collectAsStateWithLifecycle("classic")
    val settings = prefs.settingsFlow.collectAsStateWithLifecycle(AppSettings())
    val autostart = prefs.tvAutostartOnBootFlow.collectAsStateWithLifecycle(false)
    val autostartBootDelayMs = prefs.tvAutostartBootDelayMsFlow.collectAsStateWithLifecycle(0L)
    // Both audio switches show as on until the stored values arrive.
    val forcePcmAudio = prefs.forcePcmAudioOutputFlow.collectAsStateWithLifecycle(true)
    val hdmiStereoAudio = prefs.hdmiStereoAudioOutputFlow.collectAsStateWithLifecycle(true)
    val audioAutoLevelEnabled = prefs.audioAutoLevelEnabledFlow.collectAsStateWithLifecycle(false)
    val audioAutoLevelModeCode = prefs.audioAutoLevelModeFlow.collectAsStateWithLifecycle("normal")
    val adultLockEnabled = prefs.tvAdultLockEnabledFlow.collectAsStateWithLifecycle(true)
    val adultPin = prefs.tvAdultLockPinFlow.collectAsStateWithLifecycle("0000")
    // One flag per sub-page. Rows set a flag to open a page, and the click handlers passed to each
    // page clear it.
    val languagePickerVisible = remember { mutableStateOf(false) }
    val textSizePickerVisible = remember { mutableStateOf(false) }
    val liveListThemePickerVisible = remember { mutableStateOf(false) }
    val defaultGroupPickerVisible = remember { mutableStateOf(false) }
    val autostartBootDelayPickerVisible = remember { mutableStateOf(false) }
    val audioAutoLevelModePickerVisible = remember { mutableStateOf(false) }
    val editAdultPinVisible = remember { mutableStateOf(false) }
    // Starts empty and is seeded with the stored PIN by AdultPinSetting just before the editor
    // opens.
    val adultPinDraft = remember { mutableStateOf("") }
    // Empty until loadLiveCategories writes it, so the default-group page lists only its All row
    // at first.
    val categories = remember { mutableStateOf(emptyList<XtreamCategory>()) }
    val firstRowFocus = remember { FocusRequester() }
    // The group list is read from the portal each time the modal opens, so it follows the portal.
    LaunchedEffect(session) { loadLiveCategories(session, categories) }
    // Listed in the same order as the when below. Its indexOfFirst gives -1 for the settings list
    // and 0 to 6 for the sub-pages.
    val pages = listOf(
        languagePickerVisible,
        textSizePickerVisible,
        liveListThemePickerVisible,
        defaultGroupPickerVisible,
        autostartBootDelayPickerVisible,
        audioAutoLevelModePickerVisible,
        editAdultPinVisible,
    )
    // Whenever the page changes its first row takes focus, so the remote always has a place to
    // start. The wait lets the lazy list lay its rows out first.
    LaunchedEffect(pages.indexOfFirst { it.value }) {
        withFrameNanos { }
        // Every page attaches firstRowFocus to its first row, or to the list's group box, so this
        // request always has a target.
        firstRowFocus.requestFocus()
    }
    Box(Modifier.fillMaxSize().background(Color(0xCC000000)), contentAlignment = Alignment.Center) {
        Box(
            Modifier
                .width(640.dp)
                .fillMaxHeight(0.9f)
                .background(BodleColors.BgSurface, RoundedCornerShape(16.dp)),
        ) {
            // If two flags were ever true together, the page that comes earlier here wins.
            when {
                // Options are labeled with the enum entry names, and fromCode maps the stored code
                // to the entry that is marked.
                languagePickerVisible.value -> SettingsPicker(
                    strings.t("language"),
                    AppLocale.entries.map { it to it.name },
                    AppLocale.fromCode(uiLocaleCode.value),
                    firstRowFocus,
                ) { LanguageOptionClick(scope, prefs, it.first, languagePickerVisible) }
                // Each label key is built from the entry name, so an entry named X reads the key
                // "textSizeX".
                textSizePickerVisible.value -> SettingsPicker(
                    strings.t("textSize"),
                    TvTextScale.entries.map { it to strings.t("textSize${it.name}") },
                    TvTextScale.fromCode(textScaleCode.value),
                    firstRowFocus,
                ) { TextScaleOptionClick(scope, prefs, it.first, textSizePickerVisible) }
                // Compares stored codes as plain strings; a stored code that is neither of these
                // two marks no row.
                liveListThemePickerVisible.value -> SettingsPicker(
                    strings.t("settingsLiveListTheme"),
                    listOf(
                        "classic" to strings.t("settingsLiveListThemeClassic"),
                        "light" to strings.t("settingsLiveListThemeLight"),
                    ),
                    liveListThemeCode.value,
                    firstRowFocus,
                ) { LiveListThemeOptionClick(scope, prefs, it, liveListThemePickerVisible) }
                // The default-group page puts an All row first, then one row per loaded category.
                // A category is marked when its id equals settings.defaultLiveGroupId.
                defaultGroupPickerVisible.value -> SettingsPage(strings.t("settingsDefaultLive")) {
                    item {
                        with(
                            AllGroupItem(
                                firstRowFocus,
                                strings.t("settingsDefaultLiveAll"),
                                scope,
                                prefs,
                                settings,
                                defaultGroupPickerVisible,
                            ),
                        ) { Content() }
                    }
                    items(categories.value) { cat ->
                        SettingsRow(
                            cat.category_name,
                            cat.category_id == settings.value.defaultLiveGroupId,
                            GroupOptionClick(scope, prefs, cat, defaultGroupPickerVisible),
                        )
                    }
                }
                // Choices come from the repository's own list. A choice of 0 or less reads as
                // immediate; any other is shown in whole seconds, for example 5000 ms as 5 and
                // 2500 ms as 2.
                autostartBootDelayPickerVisible.value -> SettingsPicker(
                    strings.t("tvAutostartBootDelay"),
                    UserPreferencesRepository.TV_AUTOSTART_BOOT_DELAY_CHOICES_MS.map { ms ->
                        ms to if (ms <= 0L) {
                            strings.t("tvAutostartBootDelayImmediate")
                        } else {
                            strings.t("tvAutostartBootDelaySeconds", "seconds" to (ms / 1000L).toString())
                        }
                    },
                    autostartBootDelayMs.value,
                    firstRowFocus,
                ) { AutostartBootDelayConfirm(scope, prefs, it, autostartBootDelayPickerVisible) }
                audioAutoLevelModePickerVisible.value -> SettingsPicker(
                    strings.t("audioAutoLevelMode"),
                    listOf(
                        "normal" to strings.t("audioAutoLevelModeNormal"),
                        "night" to strings.t("audioAutoLevelModeNight"),
                    ),
                    audioAutoLevelModeCode.value,
                    firstRowFocus,
                ) { AudioAutoLevelModeConfirm(scope, prefs, it, audioAutoLevelModePickerVisible) }
                // A page with a single item, the PIN editor, which works on adultPinDraft until a
                // confirm or cancel clears the flag.
                editAdultPinVisible.value -> SettingsPage(ADULT_PIN_LABEL) {
                    item { AdultPinItemContent(firstRowFocus, adultPinDraft, scope, prefs, editAdultPinVisible) }
                }
                else -> Box(Modifier.focusRequester(firstRowFocus).focusGroup()) {
                    // TvSettingsModalContent receives every state and flag and returns a function
                    // that is invoked at once to draw the list.
                    TvSettingsModalContent(
                        strings = strings,
                        uiLocaleCode = uiLocaleCode,
                        textScaleCode = textScaleCode,
                        liveListThemeCode = liveListThemeCode,
                        settings = settings,
                        autostart = autostart,
                        scope = scope,
                        prefs = prefs,
                        context = context,
                        autostartBootDelayMs = autostartBootDelayMs,
                        forcePcmAudio = forcePcmAudio,
                        hdmiStereoAudio = hdmiStereoAudio,
                        audioAutoLevelEnabled = audioAutoLevelEnabled,
                        audioAutoLevelModeCode = audioAutoLevelModeCode,
                        adultLockEnabled = adultLockEnabled,
                        adultPin = adultPin,
                        onDismiss = onDismiss,
                        onLoggedOut = onLogout,
                        session = session,
                        languagePickerVisible = languagePickerVisible,
                        textSizePickerVisible = textSizePickerVisible,
                        liveListThemePickerVisible = liveListThemePickerVisible,
                        categories = categories,
                        defaultGroupPickerVisible = defaultGroupPickerVisible,
                        autostartBootDelayPickerVisible = autostartBootDelayPickerVisible,
                        audioAutoLevelModePickerVisible = audioAutoLevelModePickerVisible,
                        adultPinDraft = adultPinDraft,
                        editAdultPinVisible = editAdultPinVisible,
                    )()
                }
            }
        }
    }
}

/** The adult rows carry no translations (see [TvSettingsModalContent]); their labels are English. */
private const val ADULT_PIN_LABEL = "Adult channels PIN"


/**
 * Shows the current locale's entry name. The click only opens the picker, and the choice is
 * written there.
 */
@Composable
internal fun LanguageSetting(strings: TvStrings, uiLocaleCode: State<String>, languagePickerVisible: MutableState<Boolean>) =
    SettingsSelectRow(strings.t("language"), AppLocale.fromCode(uiLocaleCode.value).name) {
        languagePickerVisible.value = true
    }

/**
 * The value text uses the same textSize key form as the picker, so the row and the marked option
 * always agree.
 */
@Composable
internal fun TextSizeSetting(strings: TvStrings, textScaleCode: State<String>, textSizePickerVisible: MutableState<Boolean>) =
    SettingsSelectRow(strings.t("textSize"), strings.t("textSize${TvTextScale.fromCode(textScaleCode.value).name}")) {
        textSizePickerVisible.value = true
    }

/**
 * The switch shows the stored state. A toggle writes it in the background, and the row changes
 * only after the flow emits the new value.
 */
@Composable
internal fun AdultLockSetting(
    scope: CoroutineScope,
    prefs: UserPreferencesRepository,
    adultLockEnabled: State<Boolean>,
) = SettingsSwitchRow("Adult channels lock", adultLockEnabled.value, { v ->
    scope.launch { prefs.setTvAdultLockEnabled(v) }
})

/** Shows the PIN masked; opening the editor starts the draft from the stored PIN. */
@Composable
internal fun AdultPinSetting(
    adultPin: State<String>,
    adultPinDraft: MutableState<String>,
    editAdultPinVisible: MutableState<Boolean>,
) = SettingsSelectRow(ADULT_PIN_LABEL, "•".repeat(adultPin.value.length)) {
    // The draft is filled before the page opens, so the editor starts from the stored PIN and not
    // from an earlier edit.
    adultPinDraft.value = adultPin.value
    editAdultPinVisible.value = true
}

/**
 * Closing and logging out are plain rows that are never marked; they call the given callbacks
 * directly.
 */
@Composable
internal fun DismissSetting(strings: TvStrings, onDismiss: () -> Unit) = SettingsRow(strings.t("close"), false, onDismiss)

@Composable
internal fun LogoutSetting(strings: TvStrings, onLogout: () -> Unit) = SettingsRow(strings.t("logout"), false, onLogout)

/**
 * Muted small text under the rows naming the signed-in user, filled into the "signedInAs" string.
 */
@Composable
internal fun SessionInfo(strings: TvStrings, session: UserSession) = Text(
    strings.t("signedInAs", "user" to session.username),
    modifier = Modifier.padding(start = 4.dp, top = 8.dp),
    color = BodleColors.TextMuted,
    style = MaterialTheme.typography.bodySmall,
)

/** A row with an on/off switch; selecting the row flips it. */
@Composable
internal fun SettingsSwitchRow(
    title: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    subtitle: String? = null,
) = SettingsRowFrame({ onCheckedChange(!checked) }, Modifier) {
    // weight(1f) gives the texts all the spare width and pushes the switch to the row's end.
    Column(Modifier.weight(1f)) {
        Text(title, color = BodleColors.Text, style = MaterialTheme.typography.bodyLarge)
        if (subtitle != null) {
            Text(subtitle, color = BodleColors.TextMuted, style = MaterialTheme.typography.bodySmall)
        }
    }
    // The switch only shows the state: the row takes the focus and the click.
    Switch(checked = checked, onCheckedChange = null)
}

/** A row that names a setting and its current value; selecting it opens the setting's picker. */
@Composable
internal fun SettingsSelectRow(label: String, valueText: String, onClick: () -> Unit) =
    SettingsRowFrame(onClick, Modifier) {
        Text(label, Modifier.weight(1f), color = BodleColors.Text, style = MaterialTheme.typography.bodyLarge)
        Text(valueText, color = BodleColors.Green, style = MaterialTheme.typography.bodyLarge)
    }

/** A plain action or picker option; [selected] marks the current choice. */
@Composable
internal fun SettingsRow(
    title: String,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    requestInitialFocus: Boolean = false,
) {
    // Each row has its own requester. With requestInitialFocus, the row asks for focus once, when
    // it first enters the composition.
    val focus = remember { FocusRequester() }
    if (requestInitialFocus) {
        LaunchedEffect(Unit) { focus.requestFocus() }
    }
    // The caller's modifier comes first, so a requester it passes in, such as firstRowFocus, is
    // attached alongside this row's own one.
    SettingsRowFrame(onClick, modifier.focusRequester(focus)) {
        Text(
            title,
            color = if (selected) BodleColors.Green else BodleColors.Text,
            style = MaterialTheme.typography.bodyLarge,
        )
    }
}

/** The focusable frame all settings rows share: a green ring and fill while focused. */
@Composable
private fun SettingsRowFrame(onClick: () -> Unit, modifier: Modifier, content: @Composable RowScope.() -> Unit) {
    // Kept per row and fed by onFocusChanged, so only the focused row draws the ring.
    var focused by remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(10.dp)
    // onFocusChanged sits before clickable, whose focus target it observes, so moving it after
    // clickable would stop the ring from following the focus.
    Row(
        modifier
            .fillMaxWidth()
            .onFocusChanged { focused = it.isFocused }
            .background(if (focused) BodleColors.FocusFill else BodleColors.BgElevated, shape)
            .border(2.dp, if (focused) BodleColors.FocusRing else Color.Transparent, shape)
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        content = content,
    )
}

/** A picker page: the title, then one row per option with the current one marked. */
@Composable
private fun <T> SettingsPicker(
    title: String,
    options: List<Pair<T, String>>,
    selected: T,
    firstRowFocus: FocusRequester,
    onPick: (Pair<T, String>) -> () -> Unit,
) = SettingsPage(title) {
    // Only row 0 gets firstRowFocus. onPick(opt) builds each row's click handler, and the current
    // value is marked with ==.
    itemsIndexed(options) { i, opt ->
        SettingsRow(
            opt.second,
            opt.first == selected,
            onPick(opt),
            if (i == 0) Modifier.focusRequester(firstRowFocus) else Modifier,
        )
    }
}

/** One page of the modal, laid out as the settings list is. */
@Composable
private fun SettingsPage(title: String, rows: LazyListScope.() -> Unit) = LazyColumn(
    modifier = Modifier.padding(20.dp),
    verticalArrangement = Arrangement.spacedBy(8.dp),
) {
    // The title is the first lazy item, so the page's rows start at index 1 of this list.
    item { Text(title, color = Color(0xFFF8FAFC), style = MaterialTheme.typography.headlineSmall) }
    rows()
}
