/*
 * Counts homework rows whose status is anything other than "tamamlandi". The label is orange while
 * completed is false, the opposite of CompletedCountLabel, so the two counts always add up to the
 * list size.
 */
package com.mimetro.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import org.json.JSONObject

private class PendingCountLabel(
    private val homework: List<JSONObject>,
    private val completed: MutableState<Boolean>
) {
    @Composable operator fun RowScope.invoke() { val count = homework.count { text(it, "status") != "tamamlandi" }; Text("Bekleyen $count", color = if (!completed.value) editorialOrange else editorialMuted) }
}
