/*
 * Renders the device-control body of a column for one selected computer: a heading, two rows of
 * control tiles, a fixed note, a status line for the last command, and a close button. It is a
 * composable ColumnScope body built from snapshot values (online, state, command, device) plus two
 * MutableState flags that the caller owns. Command tiles send their action through
 * model.controlMerakli with studentId and device. The apps tile and the close button only flip the
 * caller's flags, so the caller decides what happens next.
 */
package com.mimetro.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import org.json.JSONObject

internal class ParentDesktopDetailColumn(
    private val online: Boolean,
    private val state: NativeState,
    private val command: String,
    private val device: JSONObject,
    private val model: NativeModel,
    private val studentId: String,
    private val closing: MutableState<Boolean>,
    private val apps: MutableState<Boolean>,
) {
    @Composable
    operator fun ColumnScope.invoke() {
        Text("Cihaz kontrolleri", fontSize = 22.sp, fontWeight = FontWeight.Bold)
        // A tile can send a command only when the device is online, the model is not busy, no
        // command is pending, and there is no monitor error. Each tile also needs its own
        // capability flag.
        val controllable = online && !state.busy && command != "pending" && state.monitorError == null
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            // The restore and minimize tiles read their capability flags from the device
            // object.
            PremiumControlTile("Ekrana getir", "courses", controllable && device.optBoolean("restore_controls"), Modifier.weight(1f)) { model.controlMerakli(studentId, device, "restore") }
            PremiumControlTile("Küçült", "courses", controllable && device.optBoolean("window_controls"), Modifier.weight(1f)) { model.controlMerakli(studentId, device, "minimize") }
        }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            // The study-mode tile reads state.selected instead of device. It needs
            // window_controls_allowed and policy.enforced_study_mode both true. A null selection
            // or a missing policy disables the tile.
            PremiumControlTile("Ders modu", "learning", controllable && state.selected?.let { it.optBoolean("window_controls_allowed") && it.optJSONObject("policy")?.optBoolean("enforced_study_mode") == true } == true, Modifier.weight(1f)) { model.controlMerakli(studentId, device, "fullscreen") }
            // This tile is always enabled and only toggles the caller-owned apps flag.
            PremiumControlTile("Açık uygulamalar", "explore", true, Modifier.weight(1f)) { apps.value = !apps.value }
        }
        Text("Kapalı Meraklı’yı uzaktan başlatmaz. Komutlar yalnızca bu bilgisayara gider.", color = ParentMuted, fontSize = 12.sp)
        // Shown only for a non-blank command. A close_program command gets its label from
        // programResultLabel. Known statuses map to fixed messages, and any other status is shown
        // as-is.
        if (command.isNotBlank()) Text(device.optJSONObject("command").let { c -> if (c?.let { text(it, "type") } == "close_program") programResultLabel(device.optJSONObject("command")) else when (command) { "acknowledged" -> "Komut cihazda uygulandı."; "expired" -> "Komutun süresi doldu."; "failed" -> "Komut uygulanamadı. Meraklı penceresini kontrol edin."; "pending" -> "Cihazın yanıtı bekleniyor…"; else -> command } }, fontSize = 12.sp)
        // This button skips the monitor-error and capability checks used by the tiles. It only
        // sets closing, so confirming and sending stay with the caller.
        OutlinedButton({ closing.value = true }, Modifier.fillMaxWidth(), enabled = online && !state.busy && command != "pending") { Text("Merakli’yi Kapat") }
    }
}
