/*
 * Checks that lesson events become system notifications through two routes: polling and the push
 * service. Each event must be posted once, and signing out must remove them. A third test calls
 * StudyNotifications.display directly to check which events are dropped. Posted notifications are
 * read from Robolectric's shadow of NotificationManager.
 */
package com.mimetro.app

import android.Manifest
import android.app.NotificationManager
import android.os.Bundle
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.google.firebase.messaging.RemoteMessage
import org.json.JSONObject
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1600dp")
class NotificationsTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    /**
     * A getter, so every use reads the current rule.activity.
     */
    private val context get() = rule.activity.applicationContext
    /**
     * Re-read on each access, which lets waitUntil see notifications posted after the check
     * started.
     */
    private val posted get() = shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications

    @Before fun server() {
        StubServer.start()
        // Grants POST_NOTIFICATIONS so the app may post notifications during the tests.
        shadowOf(rule.activity.application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    }

    /** A parent linked to a student, signed in through the app; gives the student's token. */
    private fun signedInParent(email: String = StubServer.email("veli")): String {
        // Student and parent are registered straight on the server, and the parent is linked
        // through the student's link code.
        val student = StubServer.account("ogrenci", StubServer.email("ogrenci"))
        val parent = StubServer.account("veli", email)
        StubServer.call("/parent/link", JSONObject().put("code", StubServer.call("/student/link-code", token = student).getString("code")), parent)
        return student
    }

    @Test fun pollingPostsEachLessonEventOnceAndSignOutClearsThem() {
        val email = StubServer.email("veli")
        val student = signedInParent(email)
        // Starting and then finishing a study session gives the server lesson events for the
        // linked parent.
        StubServer.call("/mobile/study/start", JSONObject().put("subject", "Matematik").put("topic", "Kesirler"), student)
        StubServer.call("/mobile/study/finish", JSONObject(), student)
        rule.signIn("veli", email)
        // Waits for three notifications to be posted after sign-in.
        rule.waitUntil(10_000) { posted.size == 3 }
        val texts = posted.map { it.extras.getString("android.text") }
        assertTrue(texts.toString(), "Test Öğrenci Kesirler çalışmaya başladı." in texts)
        // A second, direct poll must post nothing new; the count stays at three, so events already
        // shown are not repeated.
        runBlocking { StudyNotifications.poll(context, SessionStore(context).account!!) }
        assertEquals(3, posted.size)
        rule.show("Çıkış yap")
        rule.onNodeWithText("Çıkış yap").performClick()
        // Signing out must remove every posted notification.
        rule.waitUntil(5_000) { posted.isEmpty() }
    }

    @Test fun thePushServiceShowsMessagesAndSendsNewTokens() {
        val email = StubServer.email("veli")
        signedInParent(email)
        rule.signIn("veli", email)
        rule.waitForText("Test Veli")
        val parent = SessionStore(context).account!!
        val service = Robolectric.setupService(StudyMessagingService::class.java)
        // occurred_at is given in epoch seconds, as a string.
        val now = (System.currentTimeMillis() / 1000).toString()
        // The message data names the signed-in parent as recipient, so it passes the recipient
        // check.
        service.onMessageReceived(RemoteMessage(Bundle().apply { putString("id", "p1"); putString("recipient_id", parent.id); putString("title", "Derse başladı"); putString("body", "Ada derse başladı."); putString("occurred_at", now) }))
        assertEquals("Ada derse başladı.", posted.single().extras.getString("android.text"))
        service.onNewToken("yeni-jeton")
        val token = SessionStore(context).token
        // The token upload is asynchronous, so the test polls /mobile/push-token with the session
        // token until the server returns the new value.
        rule.waitUntil(10_000) { StubServer.call("/mobile/push-token", token = token).optString("token") == "yeni-jeton" }
    }

    @Test fun displayShowsOnlyRecentEventsWithABodyForTheBoundUserOnce() {
        StudyNotifications.bind(context, Account("900", "Veli", "veli"))
        val now = System.currentTimeMillis() / 1000
        fun show(id: String, body: String = "Ders bitti.", at: Long = now, recipient: String = "900") =
            StudyNotifications.display(context, mapOf("id" to id, "recipient_id" to recipient, "body" to body, "occurred_at" to at.toString()))
        // An event 31 minutes old is dropped.
        show("old", at = now - 31 * 60)
        // An event for a recipient other than the bound account "900" is dropped.
        show("other", recipient = "901")
        // An event with an empty body is dropped, and its id is not remembered.
        show("empty", body = "")
        assertEquals(0, posted.size)
        show("empty")
        // The same id shown twice is posted once. Because of that, "empty" gives one notification
        // here even though it was refused earlier.
        show("empty")
        // An event 30 seconds in the future is still posted, so a small clock skew is tolerated.
        show("skew", at = now + 30)
        assertEquals(2, posted.size)
        // Unbinding the account removes the posted notifications.
        StudyNotifications.bind(context, null)
        assertEquals(0, posted.size)
    }
}
