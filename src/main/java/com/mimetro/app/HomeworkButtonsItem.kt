/*
 * Renders two filter buttons for a homework list, each showing how many rows match it, and both
 * write the shared completed flag that other list items read. The first button sets the flag to
 * false and the second sets it to true, and the button matching the current flag is drawn
 * highlighted.
 */
package com.mimetro.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import org.json.JSONObject

internal class HomeworkButtonsItem(
    private val completed: MutableState<Boolean>,
    private val homework: List<JSONObject>,
) {
    @Composable
    fun LazyItemScope.Content() {
        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
        // remember keeps a single click lambda across recompositions, bound to the state object
        // from the first composition.
        TextButton(onClick = remember { { completed.value = false } }) {
            Text(
                "Bekleyen ${homework.count { !it.optBoolean("completed") }}",
                color = if (!completed.value) editorialOrange else editorialMuted
            )
        }
        TextButton(onClick = remember { { completed.value = true } }) {
            Text(
                "Tamamlanan ${homework.count { it.optBoolean("completed") }}",
                color = if (completed.value) editorialOrange else editorialMuted
            )
        }

        }
    }
}
