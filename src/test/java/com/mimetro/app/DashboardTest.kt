package com.mimetro.app

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import org.json.JSONObject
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

    @Before fun server() = StubServer.start()

    /** A student who studied "Kesirler" once, and a signed-in parent; gives the student's link code. */
    private fun parentOfAStudent(): String {
        val student = StubServer.account("ogrenci", StubServer.email("ogrenci"))
        StubServer.call("/mobile/study/start", JSONObject().put("subject", "Matematik").put("topic", "Kesirler"), student)
        StubServer.call("/mobile/study/finish", JSONObject(), student)
        val email = StubServer.email("veli")
        StubServer.account("veli", email)
        rule.signIn("veli", email)
        rule.waitForText("Öğrencini bağlayarak başla.")
        return StubServer.call("/student/link-code", token = student).getString("code")
    }

    private fun link(code: String) {
        rule.onNodeWithText("Öğrenci bağla").performClick()
        rule.onNodeWithText("Bağlantı kodu").performTextReplacement(code)
        rule.onNodeWithText("Bağla").performClick()
        rule.waitForText("Test Öğrenci bağlandı.")
        // The report comes in the same step as the kicker with the student's name.
        rule.waitForText("TEST ÖĞRENCİ")
    }

    @Test fun aParentLinksAStudentByCodeAndSeesTheirStudyAndHomework() {
        val code = parentOfAStudent()
        rule.onNodeWithText("Öğrenci bağla").performClick()
        rule.onNodeWithText("Bağlantı kodu").performTextInput("YANLIS")
        rule.onNodeWithText("Bağla").performClick()
        rule.waitForText("Bu bağlantı koduyla bir öğrenci bulunamadı.")
        link(code)
        rule.show("BU HAFTAKİ ÇALIŞMA")
        rule.show("1 oturum · 1 çalışma günü")
        rule.show("Bekleyen 1")
        rule.show("Tekrar: Kesirler")
        rule.onAllNodesWithText("Tekrar: Kesirler").onFirst().performClick()
        rule.show("Açıklama: Kesirler konusunu")
        rule.onNodeWithText("Kapat").performClick()
        rule.show("Bu ay")
        rule.onNodeWithText("Bu ay").performClick()
        rule.show("BU AYKİ ÇALIŞMA")
    }

    @Test fun modulesShowNotificationsPackagesAndConversations() {
        link(parentOfAStudent())
        rule.onNodeWithText("Bildirimler").performClick()
        rule.waitForText("Derse başladı")
        rule.onNodeWithText("Ödevler").performClick()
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
        rule.waitForText("Ödeme alınamadı; paket etkinleşmedi.")
        rule.onNodeWithText("← Panele dön").performClick()
        rule.show("Mesajlar")
        rule.onNodeWithText("Mesajlar").performClick()
        rule.waitForText("Yeni görüşme")
        rule.onNodeWithText("Seç").performClick()
        rule.onNodeWithText("Test Öğrenci").performClick()
        rule.onNodeWithText("Başlat").performClick()
        rule.waitForText("Henüz mesaj yok.")
    }
}
