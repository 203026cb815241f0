/*
 * Renders an inline editor for the adult-lock PIN as a lazy list item, with a digits-only text
 * field and Save and Cancel buttons. The caller owns the draft text and the editor-visibility
 * flag, so both outlive this composable's recompositions, and the caller decides when this content
 * is shown. Save writes the draft to the preferences repository on the supplied coroutine scope
 * and then hides the editor, while Cancel only hides it. The field is attached to the caller's
 * focus requester so the caller can move focus into it.
 */
package com.valtenix.tv.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.valtenix.common.data.UserPreferencesRepository
import com.valtenix.tv.theme.BodleColors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun LazyItemScope.AdultPinItemContent(
  firstRowFocus: FocusRequester,
  adultPinDraft: MutableState<String>,
  scope: CoroutineScope,
  prefs: UserPreferencesRepository,
  editAdultPinVisible: MutableState<Boolean>
) {
  Column(
    modifier = Modifier
      .fillMaxWidth()
      .padding(horizontal = 4.dp)
  ) {
    Text(
      text = "Enter numeric PIN (4-8 digits).",
      modifier = Modifier.padding(bottom = 8.dp),
      color = Color(0xFF94A3B8),
      style = MaterialTheme.typography.bodySmall
    )
    // For example, typing or pasting "12a34567890" leaves the draft as "12345678".
    OutlinedTextField(
      value = adultPinDraft.value,
      // Keep digits only, at most 8 of them.
      onValueChange = { next -> adultPinDraft.value = next.filter(Char::isDigit).take(8) },
      modifier = Modifier
        .fillMaxWidth()
        .focusRequester(firstRowFocus),
      singleLine = true,
      colors = TextFieldDefaults.colors(
        focusedTextColor = Color(0xFFE2E8F0),
        unfocusedTextColor = Color(0xFFE2E8F0),
        focusedContainerColor = Color(0xFF1A2330),
        unfocusedContainerColor = Color(0xFF1A2330),
        focusedIndicatorColor = BodleColors.Green,
        unfocusedIndicatorColor = Color(0xFF334155)
      )
    )
    Spacer(modifier = Modifier.height(10.dp))
    Row(
      modifier = Modifier.fillMaxWidth(),
      horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
      // Both buttons take weight(1f), so they split the row width equally after the 8 dp gap
      // between them.
      SettingsRow(
        "Save",
        true,
        {
          scope.launch {
            prefs.setTvAdultLockPin(adultPinDraft.value)
          }
          // This runs right after the write is launched, so the editor closes without waiting for
          // the write to finish.
          editAdultPinVisible.value = false
        },
        Modifier.weight(1f)
      )
      // Cancel does not reset adultPinDraft, so whatever was typed stays in the caller's state.
      SettingsRow(
        "Cancel",
        false,
        { editAdultPinVisible.value = false },
        Modifier.weight(1f)
      )
    }
  }
}
