/*
 * Renders a button that starts editing through the model, disabled while the state is busy.
 */
package com.mimetro.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

internal class EditButtonItem(private val model: NativeModel, private val state: NativeState) {
    @Composable
    operator fun LazyItemScope.invoke() {
        Button(
            onClick = remember(model) { { model.edit() } },
            enabled = !state.busy,
        ) {
            BodyText("Düzenleme")
        }
    }
}
