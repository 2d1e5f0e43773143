/*
 * Shows one of four panels inside a width-aware box, picking it from the current tab string, with
 * any unknown value falling through to the settings panel. The board and home views are kept as
 * composable lambdas so the same content can appear alone or side by side. Controls here only
 * write into the MutableState holders passed in (clear, voice) or call into the model and
 * launcher. The caller owns those holders and reacts to the changes.
 */
package com.mimetro.app

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun BoxWithConstraintsScope.MerakliMobileScreenBoxContent(
    account: Account,
    track: MutableState<String>,
    model: MerakliMobileModel,
    selected: MutableState<String>,
    state: State<MerakliMobileState>,
    voice: MutableState<Boolean>,
    tab: MutableState<String>,
    clear: MutableState<Boolean>,
    packPicker: ManagedActivityResultLauncher<Array<String>, Uri?>,
    context: Context,
) {
    // maxWidth comes from the BoxWithConstraints scope, so a 720dp box counts as wide and a 400dp
    // box does not.
    val wide = maxWidth >= 700.dp
    // The lambdas read state.value only when invoked, so each render uses the current state rather
    // than a copy taken earlier.
    val board: @Composable () -> Unit = {
        MerakliBoard(account, track, model, selected, state.value, voice)
    }
    val home: @Composable () -> Unit = {
        MerakliHome(state.value)
    }
    // Matching is exact string equality; any value other than the three listed opens the settings
    // panel below.
    when (tab.value) {
        "Tahta" -> board()
        "Dersim" -> {
            if (wide) {
                // Two panes side by side on wide screens
                Row(horizontalArrangement = Arrangement.spacedBy(18.dp)) {
                    // Equal weights split the width left after the 18dp gap, so a 720dp row gives
                    // each pane 351dp.
                    Box(Modifier.weight(1f)) { home() }
                    Box(Modifier.weight(1f)) { board() }
                }
            } else {
                // On narrow screens only home is shown here; the board stays reachable through its
                // own tab.
                home()
            }
        }
        "Geçmiş" -> {
            Column(
                Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Turns are drawn in list order; with no turns, only the clear button appears.
                for (turn in state.value.turns) {
                    Surface(
                        shape = RoundedCornerShape(18.dp),
                        color = Color(if (turn.role == "user") 0xFF43366C else 0xFF242450),
                    ) {
                        Text(turn.text, Modifier.padding(12.dp), color = Color.White)
                    }
                }
                // The button only raises the flag; clearing the history is left to whoever
                // observes clear.
                TextButton(onClick = { clear.value = true }) {
                    Text("Geçmişi temizle")
                }
            }
        }
        else -> {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                Text(
                    "Yerel ders hafızası",
                    color = Color.White,
                    fontSize = 21.sp,
                    fontWeight = FontWeight.Bold,
                )
                // The count is read from model.lessons while composing, so it shows the size at
                // the last recomposition.
                Text(
                    "${model.lessons.size} kayıtlı ders · Yüklenen konular cihazdan açılır. Tüm müfredat henüz yüklü değildir.",
                    color = Color.White,
                )
                // The MIME type array limits which files the picker offers; the chosen Uri goes to
                // the launcher's result callback set up by the caller.
                Button(onClick = {
                    packPicker.launch(arrayOf("application/json", "text/plain", "application/octet-stream"))
                }) {
                    Text("Ders paketi yükle")
                }
                Text(
                    "Her ders için ayrı kimlik kullan. Aynı kimlikli ders güncellenir, diğer dersler korunur. Paket yalnızca bu cihazda saklanır.",
                    color = Color(0xFFBEB4DA),
                    fontSize = 12.sp,
                )
                Text(
                    "Giriş yaptıktan sonra sorularını çevrimiçi yapay zekâ yanıtlar ve bulut öğretmen sesiyle okur. Cihazındaki hazır dersler çevrimdışı Türkçe sesini kullanır.",
                    color = Color(0xFFBEB4DA),
                    fontSize = 12.sp,
                )
                OutlinedButton(onClick = {
                    // The settings screen may be missing on some devices
                    runCatching { context.startActivity(Intent("com.android.settings.TTS_SETTINGS")) }
                }) {
                    Text("Ses ayarlarını aç")
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Sesli anlatım", Modifier.weight(1f), color = Color.White)
                    Switch(
                        checked = voice.value,
                        onCheckedChange = { enabled ->
                            voice.value = enabled
                            if (!enabled) {
                                model.stopAudio()
                            }
                        },
                    )
                }
                // The sharing settings receive the same account as the board.
                MerakliSharingSettings(account)
            }
        }
    }
}
