/*
 * Binds a period selector to a shared yearly flag held in a MutableState owned by the caller.
 */
package com.mimetro.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class PackagePeriodItem(private val yearlyPackages: MutableState<Boolean>) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // Reading value during composition makes this item recompose whenever the flag changes.
        PackagePeriod(yearlyPackages.value, remember { { value: Boolean -> yearlyPackages.value = value } })
    }
}
