/*
 * Renders a button that asks the model for more records, disabled while busy.
 */
package com.mimetro.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

private class MoreButtonItem(private val model: NativeModel, private val state: NativeState) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // The bound reference is cached per model, so recomposition keeps the same handler.
        TextButton(onClick = remember(model) { model::more }, enabled = !state.busy) { BodyText("Daha fazla yükle") }
    }
}
