/*
 * Starts stubs/server.py once for the test run on a free port of this machine and points the app
 * at it through the "mimetro.server" setting.
 */
package com.mimetro.app

import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.atomic.AtomicInteger

/**
 * stubs/server.py, where the test code alone makes the billing stand-in answer paid for the
 * accounts whose email starts with "odedi"; every other account stays unpaid.
 */
private const val PAID = """
import sys; sys.path.insert(0, "stubs"); import server
unpaid = server.ROUTES[("GET", "/billing/access")][0]
server.ROUTES[("GET", "/billing/access")] = (lambda user, query, body: dict(unpaid(user, query, body), allowed=user["email"].startswith("odedi")), True)
server.main()
"""

object StubServer {
    val address: String by lazy {
        val process = ProcessBuilder("python3", "-c", PAID, "0").redirectErrorStream(true).start()
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        process.inputStream.bufferedReader().readLine()
    }
    private val count = AtomicInteger()

    fun start() {
        System.setProperty("mimetro.server", address)
        // Each Robolectric test has a new Application; the view-model factory keeps the first one.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
    }

    fun email(role: String) = "$role${count.incrementAndGet()}.${System.nanoTime()}@example.com"

    fun call(path: String, body: JSONObject? = null, token: String? = null): JSONObject {
        val connection = URL(address + path).openConnection() as HttpURLConnection
        token?.let { connection.setRequestProperty("Authorization", "Bearer $it") }
        if (body != null) { connection.doOutput = true; connection.outputStream.use { it.write(body.toString().toByteArray()) } }
        val stream = if (connection.responseCode in 200..299) connection.inputStream else connection.errorStream
        return JSONObject(stream.bufferedReader().readText())
    }

    /** Registers an account straight on the server and gives its token. */
    fun account(role: String, email: String, password: String = "gizli-sifre", grade: String = "5", name: String = "Test ${roleLabel(role)}") =
        call("/auth/register", JSONObject().put("role", role).put("fullName", name).put("email", email).put("password", password).put("gradeLevel", grade)).getString("token")
}

fun ComposeTestRule.waitForText(text: String, timeout: Long = 10_000) = waitUntil(timeout) { onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

fun ComposeTestRule.signIn(role: String, email: String, password: String = "gizli-sifre") {
    onNodeWithText(roleLabel(role)).performScrollTo().performClick()
    onNodeWithText("E-posta").performTextInput(email)
    onNodeWithText("Şifre").performTextInput(password)
    onNodeWithText("Giriş yap", substring = true).performScrollTo().performClick()
}

/** Scrolls the dashboard's list to the row with the text. */
fun ComposeTestRule.show(text: String) = onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text, substring = true))
