/*
 * Shows an empty-state message inviting the user to link a student, with a button that raises the
 * caller's showLink flag.
 */
package com.mimetro.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class ShowLinkButtonItem(private val showLink: MutableState<Boolean>) {
    @Composable
    operator fun LazyItemScope.invoke() {
        EditorialEmpty(
            title = "Öğrencini bağlayarak başla.",
            body = "Bağlı öğrencinin gerçek ders ve ödev kayıtları burada görünecek.",
        )
        // This item only sets the flag to true; it never sets it back to false.
        Button(onClick = remember { { showLink.value = true } }) { BodyText("Öğrenci bağla") }
    }
}
