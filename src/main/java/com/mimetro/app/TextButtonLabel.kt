/*
 * Draws a filter button label that is highlighted only when the shared noticeFilter value exactly
 * equals this label, so the label text also works as the filter key.
 */
package com.mimetro.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class TextButtonLabel(
    private val label: String,
    private val noticeFilter: MutableState<String>,
) {
    @Composable
    fun RowScope.Content() {
        Text(
            label,
            color = if (noticeFilter.value == label) editorialOrange else editorialMuted
        )
    }
}
