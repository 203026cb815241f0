/*
 * Shows a centred activation form where the keyboard's Done action and the Activate button both go
 * through one submit lambda. The busy flag in that lambda stops a second submit from starting
 * before the first has its answer. The caller's callback clears busy and stores the returned
 * message, which shows in the error colour under the button.
 */
package com.valtenix.common.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import com.valtenix.common.theme.BodleColors
import com.valtenix.common.theme.BodleTheme

/**
 * Device activation: the user types the code the operator gave and confirms. [onActivate] gets the
 * code as typed and a callback that answers with an error message, or null once the device is
 * signed in (the auth state then leaves this screen).
 */
@Composable
fun ActivationLoginScreen(onActivate: (String, (String?) -> Unit) -> Unit) {
    var code by remember { mutableStateOf("") }
    // Becomes true when a submit starts and turns false only when the onActivate callback runs.
    // Until then, further submits are ignored and the button stays disabled.
    var busy by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf<String?>(null) }
    val submit = {
        if (!busy) {
            busy = true
            // Clears the previous attempt's error so it does not stay on screen while the new
            // attempt runs.
            message = null
            // The code is passed exactly as typed, with no trimming, and an empty field is
            // submitted too.
            onActivate(code) { error ->
                busy = false
                // A null answer clears the message line, so a successful activation leaves no
                // error text behind.
                message = error
            }
        }
    }
    BodleTheme {
        Box(Modifier.fillMaxSize().background(BodleColors.BgDeep), contentAlignment = Alignment.Center) {
            Column(
                modifier = Modifier.width(420.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                BodleWordmark(size = BodleWordmarkSize.Medium)
                Text("Enter your activation code", color = BodleColors.Text)
                OutlinedTextField(
                    value = code,
                    onValueChange = { code = it },
                    label = { Text("Activation code") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                    keyboardActions = KeyboardActions(onDone = { submit() }),
                )
                // Disabling the button covers only clicks. The keyboard Done path is guarded by
                // the busy check inside submit.
                Button(onClick = submit, enabled = !busy) {
                    Text(if (busy) "Activating…" else "Activate")
                }
                message?.let { Text(it, color = BodleColors.Error) }
            }
        }
    }
}
