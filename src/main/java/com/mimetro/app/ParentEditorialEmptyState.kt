/*
 * Shows an empty state with a fixed title, the given message and a retry button that calls
 * model.refreshParentLearning.
 */
package com.mimetro.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

internal class ParentEditorialEmptyState(
    private val message: String,
    private val model: NativeModel,
    private val state: NativeState
) {

    @Composable
    operator fun invoke(scope: LazyItemScope) {
        EditorialEmpty("İşlem tamamlanamadı", message)
        // Retry is disabled while state.busy is true, so it cannot be tapped again until the busy
        // flag clears.
        TextButton(
            onClick = { model.refreshParentLearning() },
            enabled = !state.busy,
            content = { Text("Tekrar dene") }
        )
    }
}
