/*
 * What MerakliMobileModel works with besides its own state: the guided teacher session, the
 * student's study profile (subject and topic chosen with Meraklı before a lesson), the study
 * sessions reported to the server for the parent's records and notifications, and the mirror of
 * the current topic and conversation. Network calls here block; the model runs them on the IO
 * dispatcher.
 */
package com.mimetro.app

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

data class MerakliTurn(val role: String, val text: String)

data class MerakliMobileState(
    val turns: List<MerakliTurn> = emptyList(),
    val busy: Boolean = false,
    val label: String = "Meraklı",
    val error: String? = null,
    val partial: String = "",
    val topic: String = "",
    val listening: Boolean = false,
    val speaking: Boolean = false,
    val level: Float = 0f,
)

class TeacherView(
    val subject: String, val topic: String, val text: String, val autoNext: String, val awaitingReply: Boolean, val previousActivity: String,
    val phase: String, val dailyPlan: List<String>, val planLabel: String, val planToken: String,
)

/**
 * One student's guided lesson on the server: each operation ("utterance", "next", "pause",
 * "retry", …) is sent with the current subject, and the answer becomes the current view.
 */
class TeacherSessionClient(private val owner: String, private val send: (JSONObject) -> JSONObject) {
    var subject = ""
    var view: TeacherView? = null
        private set

    fun fetchView(op: String, text: String): TeacherView {
        val response = send(JSONObject().put("op", op).put("text", text).put("subject", subject).put("student_id", owner))
        val plan = response.optJSONArray("daily_plan")
        return TeacherView(response.text("subject"), response.text("topic"), response.text("text"), response.text("auto_next"), response.optBoolean("awaiting_reply"), response.text("previous_activity"),
            response.text("phase"), (0 until (plan?.length() ?: 0)).map { plan!!.optString(it) }, response.text("plan_label"), response.text("plan_token")).also { view = it }
    }
}

private val subjects = listOf("matematik" to "Matematik", "fen" to "Fen Bilimleri", "turkce" to "Türkçe", "sosyal" to "Sosyal Bilgiler", "ingilizce" to "İngilizce",
    "tarih" to "Tarih", "cografya" to "Coğrafya", "fizik" to "Fizik", "kimya" to "Kimya", "biyoloji" to "Biyoloji", "geometri" to "Geometri")

/**
 * The subject a text names, e.g. "fen dersi" gives "Fen Bilimleri"; "" when it names none.
 */
fun studySubjectFromText(text: String): String {
    val words = LocalTeacher.normalize(text).split(Regex("[^a-z0-9]+"))
    return subjects.firstOrNull { (key, _) -> words.any { it.startsWith(key) } }?.second.orEmpty()
}

/**
 * Before a guided lesson the student and Meraklı agree on a subject and a topic: the subject is
 * asked, then the topic, the server proposes the topic it can teach, and a yes approves it. Kept
 * on the device per account and synced with the server.
 */
class StudentStudyProfile(context: Context, private val account: Account) {
    class Reply(val selected: JSONObject?, val message: String, val needsProposal: Boolean)

    private val prefs = context.getSharedPreferences("study_profile", Context.MODE_PRIVATE)
    private val api = NativeApi(SessionStore(context))
    private var profile = runCatching { JSONObject(prefs.getString(account.id, "{}")!!) }.getOrDefault(JSONObject())
    private val name = account.name.trim().substringBefore(' ').ifBlank { "Arkadaşım" }
    val approved get() = profile.optBoolean("approved")

    private fun proposal() = profile.optJSONObject("proposal")

    private fun store(value: JSONObject) { profile = value; prefs.edit().putString(account.id, value.toString()).apply() }

    fun opening() = if (approved) "Tekrar hoş geldin $name! ${profile.text("subject")} dersinde “${profile.text("topic")}” konusuyla devam edebiliriz." else "Merhaba $name! Ben Meraklı."

    fun currentPrompt(): String = when {
        approved -> "${profile.text("subject")} dersinde “${profile.text("topic")}” konusunu çalışıyoruz."
        proposal() != null -> "${proposal()!!.text("subject")} dersinde “${proposal()!!.text("topic")}” konusunu çalışalım mı? Evet ya da hayır diyebilirsin."
        profile.text("subject").isBlank() -> "Bugün hangi derse çalışmak istersin? Örneğin Matematik, Fen Bilimleri ya da Türkçe."
        else -> "${profile.text("subject")} dersinde hangi konuyu çalışalım?"
    }

    fun promptSignature() = currentPrompt()

    /**
     * Sends what the student chose (and the subject and topic given) and keeps the server's
     * answer, which carries its proposal.
     */
    fun sync(subject: String?, topic: String?) {
        val body = JSONObject(profile.toString())
        subject?.let { body.put("subject", it) }
        topic?.let { body.put("topic", it) }
        store(api.request("/mobile/study-profile", body))
    }

    /**
     * Null once approved: the text is then not an answer to the profile's questions.
     */
    fun reply(text: String): Reply? {
        if (approved) return null
        val answer = LocalTeacher.normalize(text).trim()
        val proposed = proposal()
        if (proposed != null) {
            if (Regex("\\b(evet|olur|tamam|onayliyorum)\\b").containsMatchIn(answer)) {
                store(JSONObject(profile.toString()).put("subject", proposed.text("subject")).put("topic", proposed.text("topic")).put("approved", true).put("proposal", JSONObject.NULL))
                return Reply(proposed, "", false)
            }
            store(JSONObject(profile.toString()).put("topic", "").put("proposal", JSONObject.NULL))
            return Reply(null, "Peki, hangi konuyu çalışmak istersin?", false)
        }
        if (profile.text("subject").isBlank()) {
            val subject = studySubjectFromText(text)
            if (subject.isBlank()) return Reply(null, "Bu dersi tanıyamadım. ${currentPrompt()}", false)
            store(JSONObject(profile.toString()).put("subject", subject))
            return Reply(null, currentPrompt(), false)
        }
        store(JSONObject(profile.toString()).put("topic", text.trim()))
        return Reply(null, "“${text.trim()}” konusuna bakıyorum…", true)
    }
}

/**
 * Reports the student's study sessions: start (a new topic ends the running one), finish, and
 * whether the app is on screen, which the server leaves out of the measured time. Calls go out
 * one at a time, in order.
 */
class StudyActivity(context: Context, private val owner: String) {
    private val store = SessionStore(context)
    private val api = NativeApi(store)
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO.limitedParallelism(1))
    private var current: String? = null

    private fun send(path: String, body: JSONObject) { scope.launch { runCatching { if (store.account?.id == owner) api.request(path, body) } } }

    fun start(topic: String, subject: String = "") {
        if (current == topic) return
        current = topic
        send("/mobile/study/start", JSONObject().put("subject", subject).put("topic", topic.removePrefix("$subject · ")))
    }

    fun finish() {
        if (current == null) return
        current = null
        send("/mobile/study/finish", JSONObject())
    }

    fun visibility(foreground: Boolean) { if (current != null) send("/mobile/study/visibility", JSONObject().put("foreground", foreground)) }
}

/**
 * The topic and conversation on this device, for the desktop's device control.
 */
object MerakliDeviceControl {
    var topic = ""
    @set:JvmName("updateConversation")
    var conversation = JSONArray()

    fun setConversation(value: JSONArray) { conversation = value }
}

/**
 * A lasting id of this device, sent with the study plan requests.
 */
fun planDeviceId(context: Context): String {
    val prefs = context.getSharedPreferences("merakli_device", Context.MODE_PRIVATE)
    return prefs.getString("plan_device_id", null) ?: UUID.randomUUID().toString().also { prefs.edit().putString("plan_device_id", it).apply() }
}
