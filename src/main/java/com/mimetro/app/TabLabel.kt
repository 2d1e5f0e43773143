/*
 * Draws a tab's text in Cyan and bold only when the shared tab value equals this label exactly;
 * otherwise it uses normal weight in a fixed muted color.
 */
package com.mimetro.app

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight

@Composable
internal fun TabLabel(label: String, tab: MutableState<String>) {
    val selected = tab.value == label
    Text(
        label,
        color = if (selected) Cyan else Color(0xFFBDB4DA),
        fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal
    )
}
