/*
 * Supplies the back button's label, reading the caller-owned selectedDevice state so the text
 * recomposes whenever that state changes.
 */
package com.mimetro.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class ParentMonitorPanelTextButtonLabel(private val selectedDevice: MutableState<String?>) {
    @Composable
    operator fun RowScope.invoke() {
        // A non-null selected device means the button returns to the computer list; otherwise it
        // returns to app selection.
        Text(if (selectedDevice.value != null) "← Bilgisayarlar" else "← Uygulama seçimi", color = parentPurple)
    }
}
