/*
 * On each tap, clears the model, reopens it for the account, sends an empty conversation array to
 * device control, then sets the shared flag to false. The flag form only sets the flag to false.
 */
package com.mimetro.app

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import org.json.JSONArray

@Composable
internal fun ClearButton(model: MerakliMobileModel, account: Account, clear: MutableState<Boolean>) {
    TextButton(onClick = {
        model.clear()
        model.open(account)
        MerakliDeviceControl.setConversation(JSONArray())
        clear.value = false
    }) { Text("Sohbeti temizle") }
}

/**
 * Renders a text button that sets the passed flag to false when tapped.
 */
@Composable
internal fun ClearButton(clear: MutableState<Boolean>) { TextButton(onClick = { clear.value = false }, content = clearButtonLabel) }
