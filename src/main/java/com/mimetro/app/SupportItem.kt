/*
 * Renders a support section: a help row that loads "support_tickets", a privacy action, a logout
 * button and a small muted label.
 */
package com.mimetro.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

internal class SupportItem(
    private val model: NativeModel,
    private val state: NativeState
) {

    @Composable
    operator fun invoke(scope: LazyItemScope) {
        EditorialKicker("Destek")
        EditorialAction("Yardım merkezi", { model.load("support_tickets") })
        PrivacyAction()
        // The button is disabled while state.busy is true, so a click cannot trigger logout while
        // the model reports busy.
        TextButton(onClick = LogoutFunction(model), enabled = !state.busy, content = { Text("Çıkış yap") })
        Text("MimeTro Mobil · 2.25.0", color = editorialMuted, fontSize = 11.sp)
    }
}
