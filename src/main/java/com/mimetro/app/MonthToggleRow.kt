/*
 * Two-button switch between a week view and a month view, both backed by one MutableState<Boolean>
 * in which true means month. Each button only writes the flag, and both labels read it, so every
 * tap recomposes the labels and moves the highlight.
 */
package com.mimetro.app

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment

internal class MonthToggleRow(private val monthState: MutableState<Boolean>) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        Row(verticalAlignment = Alignment.Top) {
            // Tapping the week button sets the flag to false; tapping it again leaves the flag
            // unchanged.
            val onWeek = remember { { monthState.value = false } }
            TextButton(
                onClick = onWeek,
                content = { WeekButtonLabel(monthState)(this) }
            )
            val onMonth = remember { { monthState.value = true } }
            TextButton(
                onClick = onMonth,
                content = { MonthButtonLabel(monthState)(this) }
            )
        }
    }
}
