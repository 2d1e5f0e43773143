/*
 * Shows the empty-state placeholder, whose heading says there is no study this period once records
 * are ready, and otherwise that records are awaited.
 */
package com.mimetro.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class EmptyRecordsItem(private val recordsReady: Boolean) {
    @Composable operator fun invoke(scope: LazyItemScope) { EditorialEmpty(if (recordsReady) "Bu dönemde çalışma yok." else "Ders kayıtları bekleniyor.", "Kaydedilen derslerin ve konuların burada görünecek.") }
}
