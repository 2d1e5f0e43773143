/*
 * On each tap, clears the model, reopens it for the account, sends an empty conversation array to
 * device control, then sets the shared flag to false.
 */
package com.mimetro.app

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import org.json.JSONArray

@Composable
private fun ClearButton(model: MerakliMobileModel, account: Account, clearDelegate: MutableState<Boolean>) {
    TextButton(onClick = {
        model.clear()
        model.open(account)
        MerakliDeviceControl.setConversation(JSONArray())
        clearDelegate.value = false
    }) { Text("Sohbeti temizle") }
}
