/*
 * Shows which live group opens by default, looking up the saved group id in the loaded category
 * list to get its display name. Tapping the row only sets the picker visibility flag to true.
 */
package com.valtenix.tv.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.valtenix.common.data.AppSettings
import com.valtenix.shared.model.XtreamCategory
import com.valtenix.tv.i18n.TvStrings

@Composable
internal fun LazyItemScope.DefaultGroupRow(
    str: TvStrings,
    settings: State<AppSettings>,
    categories: MutableState<List<XtreamCategory>>,
    defaultGroupPickerVisible: MutableState<Boolean>,
) {
    // Adds 8 dp of space above the row to separate it from the previous list item.
    Spacer(Modifier.height(8.dp))
    val allLabel = str.t("settingsDefaultLiveAll")
    val id = settings.value.defaultLiveGroupId
    // Falls back to "all" when no group is set or the saved group no longer exists
    val selectedGroupLabel = if (id != null) {
        // The match compares category_id exactly and takes the first hit, so duplicate ids resolve
        // to the earliest category in the list.
        categories.value.firstOrNull { it.category_id == id }?.category_name ?: allLabel
    } else {
        allLabel
    }
    SettingsSelectRow(
        str.t("settingsDefaultLive"),
        selectedGroupLabel,
        remember { { defaultGroupPickerVisible.value = true } },
    )
}
