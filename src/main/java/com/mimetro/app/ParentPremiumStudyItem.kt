/*
 * Draws one study entry of a lazy list, chosen by index, with horizontal padding and a report
 * callback built from the model and that entry.
 */
package com.mimetro.app

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.json.JSONObject

internal class ParentPremiumStudyItem(
  private val items: List<JSONObject>,
  private val model: NativeModel,
) {
  @Composable
  operator fun invoke(scope: LazyItemScope, index: Int) {
    // The index must fall inside items, or the list lookup throws.
    val item = items[index]

    Box(Modifier.padding(horizontal = 18.dp)) {
      PremiumStudyRow(
        item = item,
        onReport = remember(model, item) { ReportStudyAction(model, item) },
      )
    }
  }
}
