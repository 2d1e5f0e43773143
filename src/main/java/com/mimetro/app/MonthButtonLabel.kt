/*
 * Mirror of WeekButtonLabel over the same flag: "Bu ay" is highlighted only while monthState is
 * true, so exactly one of the two labels is orange.
 */
package com.mimetro.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class MonthButtonLabel(private val monthState: MutableState<Boolean>) {
    @Composable
    operator fun invoke(scope: RowScope) {
        Text(
            "Bu ay",
            color = if (monthState.value) editorialOrange else editorialMuted,
        )
    }
}
