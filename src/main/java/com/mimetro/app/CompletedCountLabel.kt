/*
 * Counts homework rows whose status is exactly "tamamlandi". The label is orange while
 * completed.value is true and muted otherwise, and reading that state during composition redraws
 * the label whenever it changes.
 */
package com.mimetro.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import org.json.JSONObject

private class CompletedCountLabel(
    private val homework: List<JSONObject>,
    private val completed: MutableState<Boolean>
) {
    @Composable operator fun RowScope.invoke() { val count = homework.count { text(it, "status") == "tamamlandi" }; Text("Tamamlanan $count", color = if (completed.value) editorialOrange else editorialMuted) }
}
