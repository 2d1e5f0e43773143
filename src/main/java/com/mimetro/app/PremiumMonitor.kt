/*
 * The desktop monitor of the student being reported on: their computers as groups of connection
 * records, one picked for ParentDesktopDetail, polled while shown. The cards, tiles and labels the
 * detail uses are here too.
 */
package com.mimetro.app

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.LocalLifecycleOwner
import org.json.JSONObject

/**
 * The accent colour of the parent screens: the computers kicker and every ParentLink text use it.
 */
internal val parentPurple = Color(0xFF6D4FC2)
/**
 * The colour of secondary text: the "no computer" note, each card's online line and the empty
 * program note.
 */
internal val ParentMuted = Color(0xFF6B6F80)

/**
 * One computer: every connection record it made, and the newest of them.
 */
data class ParentDeviceGroup(val key: String, val current: JSONObject, val records: List<JSONObject>)

/**
 * Shows the student's computers as tappable cards until one is picked, then a back button and
 * ParentDesktopDetail for that group. The LaunchedEffect runs ParentMonitorPanelRepeatOnLifecycle
 * and restarts whenever the lifecycle owner, model or student changes. It is cancelled when this
 * composable leaves the screen.
 */
@Composable
fun PremiumMonitor(studentId: String, state: NativeState, model: NativeModel) {
    val owner = LocalLifecycleOwner.current
    LaunchedEffect(owner, model, studentId) { owner.ParentMonitorPanelRepeatOnLifecycle(model, studentId) }
    // The selection is keyed on studentId, so switching students clears it. That stops a machine
    // key from another student's computers from being carried over.
    val selectedDevice = remember(studentId) { mutableStateOf<String?>(null) }
    // Records of one computer share its machine_id; the one seen last is the group's current one.
    val groups = state.devices.groupBy { it.text("machine_id").ifBlank { it.text("device_id") } }
        .map { (key, records) -> ParentDeviceGroup(key, records.maxBy { it.optLong("last_seen") }, records) }
    // Only the key is stored, so each recomposition finds the group again in the newest
    // state.devices. If that computer vanishes, group becomes null and the list shows again.
    // groupBy never makes an empty list, so the maxBy above cannot fail. Among records with equal
    // last_seen, it keeps the first, and a missing last_seen counts as 0.
    val group = groups.firstOrNull { it.key == selectedDevice.value }
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        EditorialKicker("Bilgisayarlar", parentPurple)
        // The monitor error stays above both the list and the detail, so a failed poll is visible
        // in either view.
        state.monitorError?.let { Text(it, color = Color(0xFFB3261E), fontSize = 12.sp) }
        if (group == null) {
            if (groups.isEmpty()) Text("Bağlı bilgisayar yok.", color = ParentMuted, fontSize = 12.sp)
            // A tap stores the group's key, not the group, for the lookup above.
            groups.forEach { each ->
                ParentCard(Modifier.clickable { selectedDevice.value = each.key }) {
                    PremiumDeviceHeading(each.current)
                    // Online state and "seen" come from the newest record only; a missing online
                    // flag reads as offline.
                    Text((if (each.current.optBoolean("online")) "● Çevrimiçi" else "● Çevrimdışı") + " · " + seenLabel(each.current), color = ParentMuted, fontSize = 12.sp)
                }
            }
        } else {
            // Clearing the selection returns to the list; the label is built by
            // ParentMonitorPanelTextButtonLabel from the same selection state.
            TextButton({ selectedDevice.value = null }) { with(ParentMonitorPanelTextButtonLabel(selectedDevice)) { invoke() } }
            ParentDesktopDetail(studentId, group, state, model)
        }
    }
}

/**
 * A full-width white card with 18dp corners. Its content runs in a padded column with 8dp gaps, in
 * ColumnScope, so callers can use Modifier.weight and similar.
 */
@Composable
internal fun ParentCard(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) = Surface(modifier.fillMaxWidth(), RoundedCornerShape(18.dp), Color.White) {
    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp), content = content)
}

@Composable
internal fun ParentLink(text: String, onClick: () -> Unit) = TextButton(onClick) { Text(text, color = parentPurple) }

@Composable
internal fun PremiumDeviceHeading(current: JSONObject) = Row(verticalAlignment = Alignment.CenterVertically) {
    // A null content description keeps the picture out of accessibility reading; the name beside
    // it carries the meaning.
    Image(painterResource(R.drawable.premium_computer), null, Modifier.size(36.dp))
    // A blank or missing device_name falls back to "Bilgisayar".
    Text(current.text("device_name").ifBlank { "Bilgisayar" }, Modifier.padding(start = 10.dp), color = premiumNavy, fontSize = 18.sp, fontWeight = FontWeight.Bold)
}

@Composable
internal fun PremiumActivityCard(current: JSONObject) = ParentCard {
    Text(activityLabel(current.text("activity")), color = Color(0xFF168C75), fontWeight = FontWeight.Bold)
    // Blank parts are dropped before joining. For example, subject "Matematik" with an empty topic
    // gives "Matematik", and when both are blank no line is drawn.
    listOf(current.text("subject"), current.text("topic")).filter(String::isNotBlank).joinToString(" · ").takeIf(String::isNotBlank)?.let { Text(it, fontSize = 14.sp) }
}

@Composable
internal fun PremiumControlTile(label: String, icon: String, enabled: Boolean, modifier: Modifier = Modifier, onClick: () -> Unit) =
    OutlinedButton(onClick, modifier, enabled = enabled, shape = RoundedCornerShape(14.dp)) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            // Only the icon string "learning" picks the learning picture; any other string gets
            // the computer picture.
            Image(painterResource(if (icon == "learning") R.drawable.premium_learning else R.drawable.premium_computer), null, Modifier.size(24.dp))
            Text(label, fontSize = 12.sp)
        }
    }

/**
 * The status line of a close_program command, naming the program.
 */
internal fun programResultLabel(command: JSONObject?): String {
    // A missing program object or a blank name gives "Program". A null command has a null status
    // and falls to the last branch, reading "Program kapatılıyor…".
    val name = command?.optJSONObject("program")?.text("name").orEmpty().ifBlank { "Program" }
    return when (command?.text("status")) {
        "acknowledged" -> "$name kapatıldı."
        "expired" -> "Komutun süresi doldu."
        "failed" -> "$name kapatılamadı."
        else -> "$name kapatılıyor…"
    }
}

/**
 * The computer's open programs, each with a close that sends that program.
 */
@Composable
internal fun ParentComputerDetails(current: JSONObject, busy: Boolean, onClose: (JSONObject) -> Unit) = ParentCard {
    Text("Açık programlar", fontWeight = FontWeight.Bold)
    val programs = current.optJSONArray("programs").rows()
    if (programs.isEmpty()) Text("Açık program görünmüyor.", color = ParentMuted, fontSize = 12.sp)
    programs.forEach { program ->
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(program.text("name"), Modifier.weight(1f))
            // Close works only when nothing is in flight and the newest record is online. The
            // program's own JSON object is handed to onClose.
            TextButton({ onClose(program) }, enabled = !busy && current.optBoolean("online")) { Text("Programı kapat") }
        }
    }
}

/**
 * The computer's archived records, fetched when shown.
 */
@Composable
internal fun ArchiveViewer(studentId: String, targetId: String, model: NativeModel, close: () -> Unit) {
    // Keyed on targetId, so opening another computer's archive starts from the loading state
    // instead of the old rows.
    val records = remember(targetId) { mutableStateOf<List<JSONObject>?>(null) }
    val error = remember(targetId) { mutableStateOf<String?>(null) }
    LaunchedEffect(studentId, targetId) {
        model.archive(studentId, targetId) { result -> result.onSuccess { records.value = it }.onFailure { error.value = it.message ?: "Arşiv açılamadı." } }
    }
    AlertDialog(
        onDismissRequest = close,
        confirmButton = { TextButton(close) { Text("Arşivi kapat") } },
        title = { Text("Arşiv") },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                error.value?.let { Text(it, color = Color(0xFFB3261E)) }
                val rows = records.value
                // Three states: loading while there are neither rows nor an error, a note for an
                // empty list, and one line per record.
                if (rows == null && error.value == null) Text("Arşiv yükleniyor…")
                if (rows?.isEmpty() == true) Text("Arşivde kayıt yok.")
                rows?.forEach { Text("${it.text("created_at")} · ${it.text("title")}", fontSize = 12.sp) }
            }
        },
    )
}
