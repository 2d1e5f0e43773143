/*
 * Shows a heading and a load button for the current tab, whose module title names the heading.
 */
package com.mimetro.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

internal class LoadTabButtonItem(
    private val state: NativeState,
    private val model: NativeModel,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // When moduleFor finds no module for the tab, the heading falls back to a fixed title.
        EditorialHeading(moduleFor(state.tab)?.title ?: "Kayıtlar")
        // The remembered lambda reads state.tab on each click, so it loads whichever tab is
        // current then. The button stays disabled while busy.
        TextButton(onClick = remember(model, state) { { model.load(state.tab) } }, enabled = !state.busy) { BodyText("Kayıtları yükle") }
    }
}
