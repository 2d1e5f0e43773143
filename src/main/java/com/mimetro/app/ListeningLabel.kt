/*
 * Shows a one-line white caption read from the shared boolean: the listening text when true, the
 * ask-by-microphone prompt when false.
 */
package com.mimetro.app

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp

@Composable
internal fun ListeningLabel(listening: MutableState<Boolean>) {
    Text(
        if (listening.value) "Dinliyorum…" else "Mikrofonla sor",
        color = Color.White,
        fontSize = 13.sp,
        maxLines = 1
    )
}
