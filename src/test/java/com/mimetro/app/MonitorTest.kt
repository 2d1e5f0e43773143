/*
 * Drives the parent's computer monitor against StubServer. The first test registers and links a
 * student and a parent, then reports two machines through heartbeats sent with the student's
 * token. It then signs in as the parent and works through a machine's detail screen: status,
 * commands, open programs, device records, archive and closing Meraklı. The second test composes
 * ParentDesktopDetailColumn on its own and swaps its inputs through one state value. After each
 * swap it checks which of the five tiles are enabled and which status line is shown.
 */
package com.mimetro.app

import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The height qualifier gives the screen a 1600dp-tall window, so rows further down the columns can
 * be found by text.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1600dp")
class MonitorTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Runs before each test: StubServer.start sets the "mimetro.server" property and clears the
     * view-model factory's kept instance.
     */
    @Before fun server() = StubServer.start()

    /**
     * Heartbeats go out with the student's token, so each machine is reported as belonging to that
     * student.
     */
    private fun heartbeat(student: String, body: JSONObject) = StubServer.call("/desktop/heartbeat", body, student)

    @Test fun aParentControlsTheStudentsComputerFromTheMonitor() {
        val student = StubServer.account("ogrenci", StubServer.email("ogrenci"))
        val email = StubServer.email("veli")
        val parent = StubServer.account("veli", email)
        // Linking takes two calls: the student asks /student/link-code for a code, and the parent
        // posts that code to /parent/link.
        StubServer.call("/parent/link", JSONObject().put("code", StubServer.call("/student/link-code", token = student).getString("code")), parent)
        // The salon machine turns on restore_controls, window_controls and archive_peer and lists
        // one program. The later "Hesap Makinesi kapatıldı." and "Açık program görünmüyor." checks
        // rely on that single program.
        val salon = JSONObject().put("machine_id", "pc-1").put("device_name", "Salon bilgisayarı").put("activity", "study").put("topic", "Kesirler")
            .put("programs", JSONArray().put(JSONObject().put("name", "Hesap Makinesi"))).put("restore_controls", true).put("window_controls", true).put("archive_peer", true)
        heartbeat(student, salon)
        heartbeat(student, salon)
        // A second machine sent with online false; it must still appear in the parent's list.
        heartbeat(student, JSONObject().put("machine_id", "pc-2").put("device_name", "Eski dizüstü").put("online", false))
        rule.signIn("veli", email)
        // Waiting for the offline machine's name confirms that the machine list has loaded before
        // anything is clicked.
        rule.waitForText("Eski dizüstü")
        rule.onNodeWithText("● Çalışıyor").assertExists()
        rule.onNodeWithText("Salon bilgisayarı").performClick()
        rule.onNodeWithText("● Çevrimiçi · Son görülme: az önce").assertExists()
        rule.onNodeWithText("← Bilgisayarlar").assertExists()
        rule.onNodeWithText("Ekrana getir").performClick()
        // The pending message must appear before the applied one, so the command passes through a
        // waiting state first.
        rule.waitForText("Cihazın yanıtı bekleniyor…")
        rule.waitForText("Komut cihazda uygulandı.")
        rule.onNodeWithText("Açık uygulamalar").performClick()
        rule.onNodeWithText("Programı kapat").performClick()
        rule.waitForText("Hesap Makinesi kapatıldı.")
        rule.onNodeWithText("Açık program görünmüyor.").assertExists()
        rule.onNodeWithText("Cihaz ve bağlantı kayıtları").performClick()
        // Two records are expected after heartbeats for the two machine ids pc-1 and pc-2.
        rule.onNodeWithText("2 cihaz kaydı").assertExists()
        rule.onNodeWithText("Arşivi aç").performClick()
        // The archive row joins the activity label and the topic sent in the salon heartbeat.
        rule.waitForText("Çalışıyor · Kesirler")
        rule.onNodeWithText("Arşivi kapat").performClick()
        rule.onNodeWithText("Merakli’yi Kapat").performClick()
        // Closing asks for confirmation first; only the "Kapat" click in the dialog sends the
        // close.
        rule.onNodeWithText("Meraklı kapatılsın mı?").assertExists()
        rule.onNodeWithText("Kapat").performClick()
        rule.waitForText("● Çevrimdışı")
        // Once the machine shows offline, "Ekrana getir" must be disabled.
        rule.onNodeWithText("Ekrana getir").assertIsNotEnabled()
        rule.onNodeWithText("← Bilgisayarlar").performClick()
        rule.onNodeWithText("Eski dizüstü").assertExists()
    }

    @Test fun tilesAndTheStatusLineFollowTheDeviceTheCommandAndThePolicy() {
        val model = NativeModel(rule.activity.application)
        val allowed = JSONObject().put("window_controls_allowed", true).put("policy", JSONObject().put("enforced_study_mode", true))
        val device = JSONObject().put("restore_controls", true).put("window_controls", true)
        // The pair holds the NativeState and the command status string; because it is a mutable
        // state, assigning it recomposes the content lambda.
        val content = mutableStateOf(NativeState(selected = allowed) to "")
        // A plain var, not state: changing it alone recomposes nothing. The recomposition caused
        // by the next content assignment reads the new value.
        var online = true
        // device is a plain JSONObject; its edits are seen only on the recomposition triggered by
        // the next content change.
        rule.runOnUiThread { rule.activity.setContent { Column { with(ParentDesktopDetailColumn(online, content.value.first, content.value.second, device, model, "1", mutableStateOf(false), mutableStateOf(false))) { invoke() } } } }
        // Pairs each flag with one of the five tiles, in this label order, and asserts that tile
        // is enabled or disabled.
        fun tiles(vararg enabled: Boolean) = listOf("Ekrana getir", "Küçült", "Ders modu", "Açık uygulamalar", "Merakli’yi Kapat").zip(enabled.toList()).forEach { (label, on) ->
            rule.onNodeWithText(label).let<SemanticsNodeInteraction, Any> { if (on) it.assertIsEnabled() else it.assertIsNotEnabled() }
        }
        tiles(true, true, true, true, true)
        content.value = NativeState(selected = allowed) to "pending"
        // With "pending", only "Açık uygulamalar" stays enabled.
        tiles(false, false, false, true, false)
        rule.onNodeWithText("Cihazın yanıtı bekleniyor…").assertExists()
        content.value = NativeState(selected = allowed, monitorError = "Cihaz bilgisi alınamadı.") to "expired"
        // With "expired" and a monitorError, the close tile becomes enabled again beside "Açık
        // uygulamalar".
        tiles(false, false, false, true, true)
        rule.onNodeWithText("Komutun süresi doldu.").assertExists()
        // Turns restore_controls off and attaches a failed close_program command for the program
        // "Oyun". That command is the source of the "Oyun kapatılamadı." line.
        device.put("restore_controls", false).put("command", JSONObject().put("type", "close_program").put("status", "failed").put("program", JSONObject().put("name", "Oyun")))
        content.value = NativeState(selected = JSONObject().put("window_controls_allowed", true)) to "failed"
        // With restore_controls off and no policy in the selected object, "Küçült" is enabled
        // while "Ekrana getir" and "Ders modu" are not.
        tiles(false, true, false, true, true)
        rule.onNodeWithText("Oyun kapatılamadı.").assertExists()
        online = false
        content.value = NativeState(selected = allowed) to ""
        // Offline gives the same tile pattern as a pending command.
        tiles(false, false, false, true, false)
    }
}
