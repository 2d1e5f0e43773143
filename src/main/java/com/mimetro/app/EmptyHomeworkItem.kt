/*
 * Shows the homework placeholder for an empty list. Its headline depends first on whether records
 * are ready and only then on the shared completed filter, and its second line is always the same.
 */
package com.mimetro.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class EmptyHomeworkItem(
    private val recordsReady: Boolean,
    private val completed: MutableState<Boolean>,
) {
    @Composable
    fun LazyItemScope.Content() {
        EditorialEmpty(
            if (!recordsReady) "Ödev kayıtları bekleniyor." else if (completed.value) "Tamamlanan ödev yok." else "Şimdilik bekleyen ödev yok.",
            "Meraklı’nın ve öğretmeninin verdiği ödevler burada görünür.",
        )
    }
}
