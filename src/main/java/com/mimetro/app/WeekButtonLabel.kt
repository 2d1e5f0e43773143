/*
 * Label for the week option, sharing monthState with MonthToggleRow and MonthButtonLabel: "Bu
 * hafta" uses the highlight colour while the flag is false and the muted colour otherwise.
 */
package com.mimetro.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class WeekButtonLabel(private val monthState: MutableState<Boolean>) {
    @Composable
    operator fun invoke(scope: RowScope) {
        Text(
            "Bu hafta",
            color = if (!monthState.value) editorialOrange else editorialMuted,
        )
    }
}
