/*
 * Lets the user pick a person and then open a detail view for a new conversation with them. The
 * selection lives in a caller-owned MutableState, and the choices come from state.people.
 */
package com.mimetro.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import org.json.JSONObject

internal class RecipientPickerItem(
    private val state: NativeState,
    private val model: NativeModel,
    private val recipient: MutableState<String>,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        Picker(
            label = "Yeni görüşme",
            selected = recipient.value,
            options = state.people.map { row -> text(row, "id") to text(row, "full_name") },
            onChange = remember { { value: String -> recipient.value = value } },
        )
        // The start button appears only once a non-blank recipient is chosen.
        if (recipient.value.isNotBlank()) {
            TextButton(onClick = remember(model, state) {
                {
                    model.detail(
                        JSONObject()
                            .put("peer_id", recipient.value)
                            .put("name", state.people.firstOrNull { text(it, "id") == recipient.value }?.let { text(it, "full_name") } ?: "Yeni görüşme")
                    )
                }
            }) { BodyText("Başlat") }
        }
    }
}
