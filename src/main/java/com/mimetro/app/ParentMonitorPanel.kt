/*
 * Renders the parent's view of a student's devices in Compose. Activity keys map to Turkish
 * labels, the monitor panel hands off to PremiumMonitor, and the desktop detail draws one device
 * group from its current JSON record. The detail keeps its panel flags as local state tied to the
 * group. Each action either flips a flag or calls NativeModel with the student id and the current
 * record.
 */
package com.mimetro.app

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import org.json.JSONObject

/**
 * Unknown keys fall back to the generic open-app label, and "study" and "lesson" share one label.
 */
fun activityLabel(key: String): String = when (key) {
    "study" -> "Çalışıyor"
    "video" -> "Video ders izliyor"
    "lesson" -> "Çalışıyor"
    "break" -> "Mola veriyor"
    "paused" -> "Duraklatıldı"
    "closing" -> "Kapanıyor"
    else -> "Uygulama açık"
}

@Composable
fun ParentMonitorPanel(
    studentId: String,
    state: NativeState,
    model: NativeModel,
) {
    PremiumMonitor(studentId, state, model)
}

@Composable
fun ParentDesktopDetail(
    studentId: String,
    group: ParentDeviceGroup,
    state: NativeState,
    model: NativeModel,
) {
    val current = group.current
    val online = current.optBoolean("online")
    // A record with no command object gives an empty status, which hides the status line in the
    // controls card.
    val status = current.optJSONObject("command")?.text("status") ?: ""
    // All panel toggles reset whenever a different device group is shown
    var controlsExpanded by remember(group.key) { mutableStateOf(true) }
    val details = remember(group.key) { mutableStateOf(false) }
    var showControls by details
    val closing = remember(group.key) { mutableStateOf(false) }
    var showCloseDialog by closing
    var showLogs by remember(group.key) { mutableStateOf(false) }
    var showArchive by remember(group.key) { mutableStateOf(false) }

    PremiumDeviceHeading(current)
    Text(
        text = (if (online) "● Çevrimiçi" else "● Çevrimdışı") + " · " + seenLabel(current),
        color = ParentMuted,
        fontSize = 12.sp,
    )
    PremiumActivityCard(current)
    if (showControls) {
        // The callback sends the chosen program object as a close_program command, together with
        // the current record.
        ParentComputerDetails(
            current,
            state.busy,
            onClose = { program: JSONObject ->
                model.controlMerakli(studentId, current, "close_program", program)
            },
        )
    }
    ParentLink(if (controlsExpanded) "Cihaz kontrollerini gizle" else "Cihaz kontrolleri") { controlsExpanded = !controlsExpanded }
    if (controlsExpanded) {
        // The tiles, the command's status line and the close button, which only opens the dialog.
        ParentCard { with(ParentDesktopDetailColumn(online, state, status, current, model, studentId, closing, details)) { invoke() } }
    }
    // The archive button appears only when the record sets archive_peer, and it is disabled while
    // the device is offline.
    if (current.optBoolean("archive_peer")) {
        OutlinedButton(onClick = { showArchive = true }, enabled = online) { Text("Arşivi aç") }
    }
    if (showArchive) {
        // The viewer's close callback clears the flag, which removes the viewer.
        ArchiveViewer(studentId, current.text("device_id"), model) { showArchive = false }
    }
    ParentLink(if (showLogs) "Bağlantı kayıtlarını gizle" else "Cihaz ve bağlantı kayıtları") { showLogs = !showLogs }
    if (showLogs) {
        ParentCard {
            Text("${group.records.size} cihaz kaydı", fontWeight = FontWeight.Bold)
            group.records.forEach { record ->
                val id = record.text("device_id").takeLast(8)
                Text("Kayıt: $id · ${seenLabel(record)}", fontSize = 12.sp)
            }
            Text(
                "Yeni bağlantı aynı cihaz kartında güncellenir. Kayıt bulunmayan geçmiş oturumlar gösterilmez.",
                color = ParentMuted,
                fontSize = 12.sp,
            )
        }
    }

    // Dismissing, cancelling and confirming all clear the flag, and only the confirm button calls
    // closeMerakli.
    if (showCloseDialog) AlertDialog(
        onDismissRequest = { showCloseDialog = false },
        confirmButton = { TextButton(onClick = { showCloseDialog = false; model.closeMerakli(studentId, current) }) { Text("Kapat") } },
        dismissButton = { TextButton(onClick = { showCloseDialog = false }) { Text("Vazgeç") } },
        title = { Text("Meraklı kapatılsın mı?") },
        text = { Text(current.text("device_name") + " üzerindeki Meraklı kapanacak. Bilgisayar açık kalır.") },
    )
}
