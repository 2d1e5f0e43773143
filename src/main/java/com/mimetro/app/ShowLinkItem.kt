/*
 * Renders one action row whose click sets the caller-owned showLink state to true; this item never
 * sets it back.
 */
package com.mimetro.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class ShowLinkItem(private val showLink: MutableState<Boolean>) {

    @Composable
    operator fun invoke(scope: LazyItemScope) {
        EditorialAction("Yeni öğrenci bağla", { showLink.value = true })
    }
}
