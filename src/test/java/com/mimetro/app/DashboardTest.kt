/*
 * Robolectric UI tests of the parent dashboard against StubServer. Each test creates accounts and
 * study sessions on the stub, signs a parent in through MainActivity and walks the screens by
 * their Turkish texts. One test checks the duration, day and title helpers directly.
 * parentOfAStudent must come before link, because it signs the parent in and returns the code that
 * link types.
 */
package com.mimetro.app

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import android.provider.Settings
import androidx.compose.ui.test.assertIsNotEnabled
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.robolectric.Shadows.shadowOf
import java.time.LocalDate
import java.time.ZoneId
import java.util.Locale
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

// A tall screen keeps most of the dashboard's rows composed.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1600dp")
class DashboardTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Starts the stub before every test, ahead of the first account or call.
     */
    @Before fun server() = StubServer.start()

    /** A student who studied "Kesirler" some times, and a signed-in parent; gives the student's link code. */
    private fun parentOfAStudent(sessions: Int = 1): String {
        // The returned value is the student's token, which later calls pass as token to act as
        // that student.
        val student = StubServer.account("ogrenci", StubServer.email("ogrenci"))
        // Each session is one start followed by one finish on the same topic.
        repeat(sessions) {
            StubServer.call("/mobile/study/start", JSONObject().put("subject", "Matematik").put("topic", "Kesirler"), student)
            StubServer.call("/mobile/study/finish", JSONObject(), student)
        }
        val email = StubServer.email("veli")
        StubServer.account("veli", email)
        rule.signIn("veli", email)
        // The empty prompt of a parent with no student confirms the sign-in finished before the
        // code is fetched.
        rule.waitForText("Öğrencini bağlayarak başla.")
        return StubServer.call("/student/link-code", token = student).getString("code")
    }

    private fun link(code: String, name: String = "Test Öğrenci", button: String = "Öğrenci bağla") {
        rule.show(button)
        rule.onNodeWithText(button).performClick()
        rule.onNodeWithText("Bağlantı kodu").performTextReplacement(code)
        rule.onNodeWithText("Bağla").performClick()
        // Waits for the confirmation first, then for the kicker, which proves the report loaded.
        rule.waitForText("$name bağlandı.")
        // The report comes in the same step as the kicker with the student's name.
        rule.waitForText(name.uppercase(Locale.forLanguageTag("tr")))
    }

    @Test fun aParentLinksAStudentByCodeAndSeesTheirStudyAndHomework() {
        // An account older than the first student's, linked second.
        val older = StubServer.account("ogrenci", StubServer.email("ogrenci"), name = "Ela Demir")
        val code = parentOfAStudent(sessions = 2)
        rule.onNodeWithText("Öğrenci bağla").performClick()
        // Bağla stays disabled for an empty code and for a code of only spaces.
        rule.onNodeWithText("Bağla").assertIsNotEnabled()
        rule.onNodeWithText("Bağlantı kodu").performTextInput("  ")
        rule.onNodeWithText("Bağla").assertIsNotEnabled()
        rule.onNodeWithText("Bağlantı kodu").performTextReplacement("YANLIS")
        rule.onNodeWithText("Bağla").performClick()
        rule.waitForText("Bu bağlantı koduyla bir öğrenci bulunamadı.")
        rule.onNodeWithText("Tekrar dene").performClick()
        // After "Tekrar dene", the error, matched by substring, must disappear within five
        // seconds.
        rule.waitUntil(5_000) { rule.onAllNodesWithText("Bu bağlantı koduyla", substring = true).fetchSemanticsNodes().isEmpty() }
        link(code)
        rule.show("BU HAFTAKİ ÇALIŞMA")
        // Two sessions on the same day give "2 oturum · 1 çalışma günü".
        rule.show("2 oturum · 1 çalışma günü")
        // Studying the topic again completed the first review.
        rule.show("Tamamlanan 1")
        rule.show("Bekleyen 1")
        rule.show("Tekrar: Kesirler")
        rule.onAllNodesWithText("Tekrar: Kesirler").onFirst().performClick()
        rule.show("Açıklama: Kesirler konusunu")
        rule.onNodeWithText("Kapat").performClick()
        rule.show("Bu ay")
        rule.onNodeWithText("Bu ay").performClick()
        rule.show("BU AYKİ ÇALIŞMA")
        link(StubServer.call("/student/link-code", token = older).getString("code"), "Ela Demir", "Yeni öğrenci bağla")
    }

    @Test fun modulesShowNotificationsPackagesAndConversations() {
        link(parentOfAStudent())
        rule.onNodeWithText("Bildirimler").performClick()
        rule.waitForText("Derse başladı")
        rule.onNodeWithText("Ödevler").performClick()
        // Switching the module to Ödevler removes the notification row.
        rule.onNodeWithText("Derse başladı").assertDoesNotExist()
        rule.onNodeWithText("Yeni ödev").performClick()
        rule.waitForText("Açıklama: Kesirler konusunu")
        rule.onNodeWithText("← Panele dön").performClick()
        rule.show("Tüm bölümler")
        rule.onNodeWithText("Tüm bölümler").performClick()
        rule.waitForText("Maddenin Halleri")
        rule.onNodeWithText("Paketler").performClick()
        rule.waitForText("449 ₺ / ay")
        rule.onNodeWithText("Yıllık").performClick()
        rule.show("4490 ₺ / yıl")
        rule.onAllNodesWithText("Satın al").onFirst().performClick()
        // The stub refuses payment, so buying shows the failure line and the package stays
        // inactive.
        rule.waitForText("Ödeme alınamadı; paket etkinleşmedi.")
        rule.onNodeWithText("← Panele dön").performClick()
        rule.show("Mesajlar")
        rule.onNodeWithText("Mesajlar").performClick()
        rule.waitForText("Yeni görüşme")
        // The conversation picker starts with no selection, so its button reads "Seç".
        rule.onNodeWithText("Seç").performClick()
        rule.onNodeWithText("Test Öğrenci").performClick()
        rule.onNodeWithText("Başlat").performClick()
        rule.waitForText("Henüz mesaj yok.")
    }

    @Test fun preferencesSupportEditAndPaging() {
        // Seven sessions give enough notifications for the list to need a second page.
        link(parentOfAStudent(sessions = 7))
        rule.onNodeWithText("Bildirimler").performClick()
        rule.waitForText("Derse başladı")
        rule.show("Daha fazla yükle")
        rule.onNodeWithText("Daha fazla yükle").performClick()
        // The second page is the last: the whole list no longer holds the button.
        rule.waitUntil(5_000) { runCatching { rule.show("Daha fazla yükle") }.isFailure }
        rule.show("← Panele dön")
        rule.onNodeWithText("← Panele dön").performClick()
        // The shadow records started activities, and each nextStartedActivity returns the next one
        // in start order.
        val started = shadowOf(rule.activity.application)
        rule.show("Bildirim ayarları")
        rule.onNodeWithText("Bildirim ayarları").performClick()
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, started.nextStartedActivity.action)
        rule.show("Gizlilik")
        rule.onNodeWithText("Gizlilik").performClick()
        assertEquals("https://lessons.example/gizlilik", started.nextStartedActivity.dataString)
        rule.show("Düzenleme")
        rule.onNodeWithText("Düzenleme").performClick()
        rule.show("Rol: veli")
    }

    /**
     * 59 s gives "0 dk" because minutes round down, 3599 s gives "59 dk", and 3720 s gives "1 sa 2
     * dk". A negative duration counts as 0, and no started_at gives no day. rowTitle skips a blank
     * title, prefers name over full_name, then uses subject, and finally "Kayıt".
     */
    @Test fun durationsStudyDaysAndRowTitles() {
        assertEquals("0 dk", durationLabel(59))
        assertEquals("59 dk", durationLabel(3599))
        assertEquals("1 sa 2 dk", durationLabel(3720))
        assertEquals(0L, measuredSeconds(JSONObject().put("duration_seconds", -5)))
        assertEquals(null, studyDay(JSONObject()))
        val noon = LocalDate.of(2026, 12, 24).atTime(12, 0).atZone(ZoneId.systemDefault()).toEpochSecond()
        assertEquals(LocalDate.of(2026, 12, 24), studyDay(JSONObject().put("started_at", noon)))
        assertEquals("Ada", rowTitle(JSONObject().put("title", "").put("name", "Ada").put("full_name", "Ada Yıldız")))
        assertEquals("Matematik", rowTitle(JSONObject().put("subject", "Matematik")))
        assertEquals("Kayıt", rowTitle(JSONObject()))
    }
}
