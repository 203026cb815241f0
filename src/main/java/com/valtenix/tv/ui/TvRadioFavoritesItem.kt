/*
 * Draws the favorites entry as the first row of the radio category column, with a label showing
 * how many favorites exist, and ties its click to the shared selection state. The invoke extension
 * on LazyItemScope reads the state holders passed to the constructor and builds a CategoryRow from
 * them.
 */
package com.valtenix.tv.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

import com.valtenix.tv.i18n.TvStrings

internal class TvRadioFavoritesItem(
    private val strings: TvStrings,
    private val favoriteIds: State<Set<Int>>,
    private val selectedCategory: MutableState<String?>,
    private val mainCol: MutableState<RadioMainCol>,
    private val catFocusIdx: MutableIntState,
) {
    @Composable
    fun LazyItemScope.`invoke`() {
        val n = favoriteIds.value.size
        // With three favorite ids the label becomes the translated "favorites" text followed by "
        // (3)".
        val label = "${strings.t("favorites")} ($n)"
        CategoryRow(
            label = label,
            selected = selectedCategory.value == FAVORITES_GROUP_ID,
            colFocused = mainCol.value == RadioMainCol.Cats && catFocusIdx.intValue == 0,
            isFirst = true,
            onClick = remember {
                {
                    // Must use the same FAVORITES_GROUP_ID key as the key handler so selection and
                    // highlight agree.
                    selectedCategory.value = FAVORITES_GROUP_ID
                    // Setting the index and column here keeps D-pad focus in step with a touch or
                    // click selection.
                    catFocusIdx.intValue = 0
                    mainCol.value = RadioMainCol.Cats
                }
            },
        )
    }
}
