/*
 * Lazy-list item button that calls model.more() through MoreReference and is disabled while
 * state.busy is true.
 */
package com.mimetro.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

internal class MoreButton(
    private val model: NativeModel,
    private val state: NativeState,
) {
    @Composable
    fun LazyItemScope.Content() {
        // Keyed on model, so recompositions reuse the same callback instance and allocate a new
        // one only when the model changes.
        val more = remember(model) { MoreReference(model) }
        TextButton(onClick = more, enabled = !state.busy) {
            Text("Daha fazla yükle")
        }
    }
}
