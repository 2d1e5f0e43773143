/*
 * Exercises Meraklı's tutoring in three tests. The demo, entered without signing in, teaches the
 * bundled lessons step by step and manages local history. A paid student agrees on a topic, gets
 * streamed answers and a guided lesson, and produces a shared record. After a restart with the
 * device history cleared, that record restores the lesson, and a parent linked through the
 * settings code sees the finished session. The last test checks pack validation, text
 * normalization, lesson lookup and pack import. Delayed teacher steps run on the main looper, so
 * waitRunning moves its clock.
 */
package com.mimetro.app

import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.lifecycle.ViewModelProvider
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1600dp")
class TutoringTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Before fun server() = StubServer.start()

    /**
     * Types into the question field and presses "Sor".
     */
    private fun ask(text: String) {
        rule.onNodeWithText("Sorunu yaz").performTextInput(text)
        rule.onNodeWithText("Sor").performClick()
    }

    /** Waits while the main looper's clock runs, for what the teacher does after a delay. */
    private fun waitRunning(text: String) = rule.waitUntil(20_000) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500)); rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    /**
     * The demo answers only from bundled lessons. Questions those lessons do not cover get a
     * sign-in prompt and are not kept in history.
     */
    @Test fun theDemoTeachesDeviceLessonsStepByStepAndClearsItsHistory() {
        rule.onNodeWithText("Giriş yapmadan incele").performScrollTo().performClick()
        rule.onNodeWithText("Merhaba arkadaşım!", substring = true).assertExists()
        rule.onNodeWithText("Matematik · Kesirler").performClick()
        // Choosing the lesson chip shows its first step.
        rule.onNodeWithText("1. Pay, alınan parça sayısını", substring = true).assertExists()
        ask("devam")
        rule.onNodeWithText("2. adım", substring = true).assertExists()
        ask("devam")
        ask("devam")
        // After three "devam" replies the lesson reports that its recorded steps are finished.
        rule.onNodeWithText("Bu konunun kayıtlı adımları tamamlandı.", substring = true).assertExists()
        // "baştan anlat" starts the lesson again from step 1.
        ask("baştan anlat")
        rule.onNodeWithText("1. Pay, alınan parça sayısını", substring = true).assertExists()
        // Local replies stop no reply that was already shown.
        assertTrue(ViewModelProvider(rule.activity)[MerakliMobileModel::class.java].state.value.turns.none { "[Yanıt durduruldu]" in it.text })
        ask("Maddenin halleri nelerdir?")
        // A question matching a bundled lesson is answered locally.
        rule.waitForText("Katıların belirli bir şekli")
        ask("Gökyüzü neden mavi?")
        rule.waitForText("Meraklı ile konuşmak için öğrenci hesabınla giriş yap.")
        rule.onNodeWithText("Geçmiş").performClick()
        // The unanswered question is absent from history, while the answered lesson appears in it.
        rule.onNodeWithText("Gökyüzü neden mavi?").assertDoesNotExist()
        rule.onAllNodesWithText("Maddenin Halleri", substring = true).onFirst().assertExists()
        rule.onNodeWithText("Geçmişi temizle").performScrollTo().performClick()
        // "Vazgeç" cancels the clear, so the history entry must still be there.
        rule.onNodeWithText("Vazgeç").performClick()
        rule.onAllNodesWithText("Maddenin Halleri", substring = true).onFirst().assertExists()
        rule.onNodeWithText("Geçmişi temizle").performScrollTo().performClick()
        rule.onNodeWithText("Sohbeti temizle").performClick()
        rule.onNodeWithText("Maddenin Halleri", substring = true).assertDoesNotExist()
        rule.onNodeWithText("Ayarlar").performClick()
        // Four lessons are bundled; the pack test below reaches five by replacing one of them and
        // adding one.
        rule.onNodeWithText("4 kayıtlı ders", substring = true).assertExists()
        rule.onNodeWithText("← Geri").performClick()
        // Without a signed-in account, going back from the demo returns to the welcome screen.
        rule.onNodeWithText("Merakını derse dönüştür.").assertExists()
    }

    @Test fun aPaidStudentAgreesOnATopicGetsStreamedAnswersAGuidedLessonAndTheSharedRecord() {
        // The "odedi" prefix makes the billing route answer paid for this account.
        val email = "odedi-" + StubServer.email("ogrenci")
        StubServer.account("ogrenci", email)
        rule.signIn("ogrenci", email)
        rule.waitForText("Bugün hangi derse çalışmak istersin?")
        ask("Matematik")
        rule.waitForText("Matematik dersinde hangi konuyu çalışalım?")
        ask("kesirler")
        rule.waitForText("Matematik dersinde “Kesirler” konusunu çalışalım mı?")
        val model = ViewModelProvider(rule.activity)[MerakliMobileModel::class.java]
        // The subject question must appear exactly once, so the agreement steps do not repeat it.
        assertEquals(1, model.state.value.turns.count { "hangi derse" in it.text })
        ask("evet")
        // After the streamed answer to the approval, the guided session greets with the plan and begins by itself.
        rule.waitForText("Merhaba Test! Matematik. Kesirler. Birlikte başlayalım.")
        assertTrue(model.state.value.turns.any { it.text.startsWith("Kesirler (Matematik): Bir bütünün") })
        // waitRunning is needed here because the board step arrives only after the main looper's
        // clock is moved.
        waitRunning("Kesirler: Bir bütünün")
        // A question about another subject, asked mid-lesson, still gets its own answer.
        ask("Maddenin halleri nedir?")
        rule.waitForText("Maddenin Halleri (Fen Bilimleri): Madde doğada")
        rule.waitForText("Meraklı yanıtladı")
        // Account and token are read now, for the server calls made later in the test.
        val account = SessionStore(rule.activity).account!!
        val token = SessionStore(rule.activity).token
        rule.onNodeWithText("Duraklat").performClick()
        waitRunning("Dersi burada durdurduk, Test.")
        ask("devam")
        // After a pause, "devam" resumes from the next step.
        waitRunning("2. Paydaları eşit kesirlerde")
        rule.onNodeWithText("Dersi bitir").performClick()
        // Finishing the lesson uploads the shared record. The loop polls until it holds at least
        // five turns, counting zero when the record or its turns are absent.
        rule.waitUntil(10_000) { StubServer.call("/mobile/merakli/shared", token = token).optJSONObject("value")?.optJSONArray("turns")?.length() ?: 0 >= 5 }
        // The code in the settings links a parent, who then sees the finished session.
        rule.onNodeWithText("Ayarlar").performClick()
        rule.waitForText("Bağlantı kodun:")
        // The code first shows as "…" and is replaced once it loads; only then is it read.
        rule.waitUntil(10_000) { rule.onAllNodesWithText("Bağlantı kodun: …", substring = true).fetchSemanticsNodes().isEmpty() }
        val shown = rule.onAllNodesWithText("Bağlantı kodun:", substring = true).onFirst().fetchSemanticsNode().config[SemanticsProperties.Text].first().text
        val parent = StubServer.account("veli", StubServer.email("veli"))
        // The code is the text after "kodun: " in the shown line.
        StubServer.call("/parent/link", JSONObject().put("code", shown.substringAfter("kodun: ")), parent)
        // The parent report's first session must show active false, which means the finished
        // session reached the parent.
        rule.waitUntil(10_000) { StubServer.call("/parent/report?student_id=${account.id}", token = parent).optJSONArray("sessions")?.optJSONObject(0)?.optBoolean("active") == false }
        // After a restart without the device's history, the shared record brings the lesson back,
        // and the agreed topic is taught step by step until the teacher waits for an answer.
        rule.activity.getSharedPreferences("merakli_learning", 0).edit().clear().commit()
        rule.activityRule.scenario.recreate()
        // With the device history cleared, this greeting comes from the shared record.
        waitRunning("Merhaba Test! Kesirler konusuna kaldığımız yerden devam edelim.")
        rule.onNodeWithText("Geçmiş").performClick()
        rule.onAllNodesWithText("Maddenin Halleri (Fen Bilimleri)", substring = true).onFirst().assertExists()
        rule.onNodeWithText("Tahta").performClick()
        // The teacher goes on by itself 1.5 s after each step; the plan poll then finds the same plan.
        waitRunning("Şimdi sıra sende, Test")
        // Three 30-second jumps of the main looper's clock give the plan poll time to run. A short
        // real sleep after each jump gives work off the main looper time to post back before
        // idle() runs it. No new-plan notice may appear, because the poll finds the same plan.
        repeat(3) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30)); Thread.sleep(300); shadowOf(Looper.getMainLooper()).idle() }
        rule.onNodeWithText("Yeni çalışma planı var", substring = true).assertDoesNotExist()
        ask("yarım elma 1/2 eder")
        // Answering the teacher's prompt leads to the "Son soru:" step.
        rule.waitForText("Son soru:")
    }

    @Test fun packsAndTextRules() {
        // Each pack is paired with a fragment that must occur in its validation error.
        val bad = listOf("{" to "geçerli bir JSON değil", "{}" to "“units” listesi yok", """{"units":[]}""" to "Pakette ders yok",
            """{"units":[{"id":"a","title":"T"}]}""" to "eksik alan: subject", """{"units":[{"id":"a","title":"T","subject":"S"}]}""" to "dersinde adım yok",
            """{"units":[{"id":"a","title":"T","subject":"S","steps":["x"]},{"id":"a","title":"U","subject":"S","steps":["y"]}]}""" to "iki kez")
        // Each bad pack must throw, and the message must contain its reason.
        bad.forEach { (pack, reason) -> val error = runCatching { LocalTeacher.validatePack(pack) }.exceptionOrNull(); assertTrue("$pack: $error", error?.message?.contains(reason) == true) }
        // Normalizing lowercases the text and folds Turkish letters such as "ç", "ö" and "İ" to
        // plain ASCII.
        assertEquals("nicin coz acikla istanbul", LocalTeacher.normalize("Niçin ÇÖZ Açıkla İSTANBUL"))
        // Subject detection ignores case, and it gives an empty string when no subject is named.
        assertEquals("Fen Bilimleri", studySubjectFromText("Bugün FEN dersi"))
        assertEquals("", studySubjectFromText("bilmiyorum"))
        // The bundled pack is read from its path relative to the module directory.
        val teacher = LocalTeacher(LocalTeacher.validatePack(File("src/main/assets/merakli-lessons.json").readText()))
        assertEquals(listOf("Çarpanlar ve Katlar"), teacher.find("çarpanlar ve katlar nedir", "6").map { it.title })
        // Lookup honors the grade: the same question finds the lesson for "6" and nothing for "5".
        assertEquals(emptyList<LocalLesson>(), teacher.find("çarpanlar ve katlar nedir", "5"))
        // A pack replaces a bundled lesson with its id and adds its own.
        val file = File(rule.activity.filesDir, "pack.json").apply { writeText("""{"units":[{"id":"mat-5-kesirler","title":"Kesirler 2","subject":"Matematik","grade":"5","steps":["a"]},{"id":"yeni","title":"Yeni","subject":"Fen","steps":["b"]}]}""") }
        val model = ViewModelProvider(rule.activity)[MerakliMobileModel::class.java]
        model.importPack(Uri.fromFile(File(rule.activity.filesDir, "bad.json").apply { writeText("{}") }))
        // The import result is posted to the main looper, so each check idles it first. The error
        // carries the validation reason with a "Pakette" prefix.
        rule.waitUntil(5_000) { shadowOf(Looper.getMainLooper()).idle(); model.state.value.error == "Pakette “units” listesi yok." }
        model.importPack(Uri.fromFile(file))
        rule.waitUntil(5_000) { shadowOf(Looper.getMainLooper()).idle(); model.state.value.label == "Yerel hafıza · 5 ders" }
        // The replaced lesson keeps the bundled lesson's position, and the new one comes last.
        assertEquals(listOf("Kesirler 2", "Çarpanlar ve Katlar", "Maddenin Halleri", "Eş Anlamlı Kelimeler", "Yeni"), model.lessons.map { it.text("title") })
        // The pack stays on the device for the next start.
        assertEquals(model.lessons.map { it.text("title") }, MerakliMobileModel(rule.activity.application).lessons.map { it.text("title") })
    }
}
