/*
 * Composes one homework card from a JSON row with these parts: a due-date kicker, the title, a
 * subject and topic line, the description and a closing action line. Every colour except the
 * closing line's depends on the shared completed flag, using white and gold for pending work and
 * navy and muted for completed work.
 */
package com.mimetro.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

internal class HomeworkDetailCard(
    private val row: JSONObject,
    private val completed: MutableState<Boolean>,
) {
    @Composable
    fun Content() {
        Column(
            Modifier.padding(22.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // A blank due date is replaced with a fixed placeholder, so the kicker always has
            // text.
            val due = row.text("due_date").ifBlank { "Son tarih belirtilmedi" }
            EditorialKicker(due, if (!completed.value) editorialGold else editorialMuted)
            Text(
                row.text("title"),
                color = if (!completed.value) Color.White else editorialNavy,
                fontSize = 28.sp,
                fontFamily = FontFamily.Serif
            )
            // Blank parts are removed before joining, so a row with only a subject shows just that
            // subject with no stray separator, while a row with both shows "subject · topic".
            val meta =
                listOf(row.text("subject"), row.text("topic")).filter(String::isNotBlank)
                    .joinToString(" · ")
            Text(
                meta,
                color = if (!completed.value) editorialGold else editorialMuted
            )
            // A long description is cut to five lines and ends with an ellipsis.
            Text(
                row.text("description"),
                color = if (!completed.value) Color.White else editorialNavy,
                fontSize = 14.sp,
                lineHeight = 22.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 5,
            )
            Text("Ödevi incele →", color = editorialOrange, fontWeight = FontWeight.Bold)
        }
    }
}
