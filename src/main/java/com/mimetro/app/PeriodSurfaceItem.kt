/*
 * Renders a rounded navy card that summarizes study time for the current period. The heading
 * switches between month and week based on monthState, followed by the total measured time and the
 * session and study-day counts. All figures are computed from the period rows, while the bar chart
 * takes the separate sessions list and today. Until recordsReady is true, the card shows a dash
 * and a waiting message and leaves out the bars.
 */
package com.mimetro.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDate
import org.json.JSONObject

internal class PeriodSurfaceItem(
    private val recordsReady: Boolean,
    private val period: List<JSONObject>,
    private val sessions: List<JSONObject>,
    private val today: LocalDate,
    private val monthState: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        Surface(shape = RoundedCornerShape(10.dp), color = editorialNavy) {
            Column(Modifier.padding(22.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                EditorialKicker(if (monthState.value) "Bu ayki çalışma" else "Bu haftaki çalışma", editorialGold)
                // Sums measuredSeconds over every period row and formats the total once; an empty
                // period sums to 0.
                val total = if (!recordsReady) "—" else durationLabel(period.sumOf { measuredSeconds(it) })
                Text(total, color = editorialGold, fontFamily = FontFamily.Serif, fontSize = 39.sp)
                // Session count and number of distinct study days in the period
                val detail = if (!recordsReady) "Ders kayıtları bekleniyor"
                else "${period.size} oturum · ${period.mapNotNull(::studyDay).distinct().size} çalışma günü"
                Text(detail, color = Color.White, fontSize = 13.sp)
                // WeekBars gets the full sessions list and no monthState, so flipping the heading
                // leaves the chart's input unchanged.
                if (recordsReady) WeekBars(sessions, today)
            }
        }
    }
}
