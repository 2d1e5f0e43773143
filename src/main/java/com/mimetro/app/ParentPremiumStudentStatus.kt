/*
 * Shows a student's live status inside the caller's column: activity, subject and topic, last-seen
 * text, and a report button that passes the student to the model.
 */
package com.mimetro.app

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import org.json.JSONObject

internal class ParentPremiumStudentStatus(
  private val live: JSONObject,
  private val student: JSONObject?,
  private val model: NativeModel,
  private val state: NativeState,
) {
  @Composable
  operator fun invoke(scope: ColumnScope) {
    Text(
      "● ${activityLabel(live.text("activity"))}",
      color = Color(0xFF168C75),
      fontWeight = FontWeight.Bold,
    )
    // Blank parts are dropped before joining, so subject "Math" with a blank topic shows just
    // "Math", and both blank show the fixed fallback line.
    Text(
      listOf(live.text("subject"), live.text("topic"))
        .filter { it.isNotBlank() }.joinToString(" · ").ifBlank { "Öğrencinin cihazı bağlı" },
      fontSize = 14.sp,
    )
    Text(live.seenLabel(), color = premiumMuted, fontSize = 11.sp)
    // Keyed on student and model so the click lambda survives recompositions; a null student makes
    // the tap do nothing, and the button is disabled while busy.
    TextButton(
      onClick = remember(student, model) {
        { student?.let { model.report(it) } }
      },
      enabled = !state.busy,
    ) {
      Text("Rapor", fontSize = 11.sp)
    }
  }
}
