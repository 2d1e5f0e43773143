/*
 * Runs the tutoring conversation screen by keeping one immutable MerakliMobileState in a StateFlow
 * and replacing it with edited copies on each change. Text from ask goes one of three ways: to a
 * guided teacher session (teacherTurn) for student accounts, to a lesson stored on the device, or
 * to a streamed answer (streamQuestion into streamAnswer). Turns are stored per account in
 * SharedPreferences and mirrored to a shared remote record under sharedLock, with revision, ready
 * and dirty flags. Coroutines capture the student id and a generation counter, and drop their
 * results if either changed before they return. open must run first to set up the per-account
 * state.
 */
package com.mimetro.app

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class MerakliMobileModel(application: Application) : AndroidViewModel(application) {
    /**
     * Each update replaces the whole value with a copy of the current one, changing only the named
     * fields.
     */
    private val mutable = MutableStateFlow(MerakliMobileState())
    val state: StateFlow<MerakliMobileState> = mutable.asStateFlow()
    /**
     * Read once, synchronously, while the model is constructed.
     */
    private val bundled = application.assets.open("merakli-lessons.json").bufferedReader().use {
        JSONObject(it.readText()).optJSONArray("units").rows()
    }
    private val packFile = File(application.filesDir, "teacher-pack.json")
    /**
     * Bundled units come first, then units from the saved teacher pack. associateBy keeps the last
     * object for each id but the position where that id first appeared, so bundled [a, b] plus
     * pack [b2] gives [a, b2]. If reading or validating the pack file fails, for example when the
     * file does not exist yet, only the bundled units are used.
     */
    var lessons: List<JSONObject> by mutableStateOf((bundled + runCatching {
        LocalTeacher.validatePack(packFile.readText())
    }.getOrDefault(emptyList())).associateBy { it.getString("id") }.values.toList())
        private set
    /**
     * Built from the list as it is at construction; importPack builds a new one so local searches
     * follow the new list.
     */
    private var teacher = LocalTeacher(lessons)
    /**
     * Grade digits taken from the account; passed to teacher.find to narrow local matches.
     */
    private var track = ""
    private var activeLesson: LocalLesson? = null
    /**
     * Index into activeLesson.steps for the "devam" and restart commands in ask.
     */
    private var step = 0
    /**
     * True when the last answer shown came from device lessons; speak then uses the device voice
     * instead of the cloud voice.
     */
    private var boardLocal = false
    /**
     * True while a streamed chat owns the conversation; ask then sends later input to
     * streamQuestion instead of the teacher session. A teacher turn whose result is taken gives
     * the conversation back.
     */
    private var conversationForeground = false
    private val localVoice = LocalTeacherVoice(
        application,
        { active -> mutable.value = mutable.value.copy(speaking = active) },
        ::voiceUnavailable
    ) {}
    private val cloudVoice = CloudTeacherVoice(
        application,
        viewModelScope,
        { active -> mutable.value = mutable.value.copy(speaking = active) },
        { message -> mutable.value = mutable.value.copy(error = message) }
    )
    /**
     * History is stored under a key equal to the student id, with "demo" for signed-out use.
     */
    private val memory = application.getSharedPreferences("merakli_learning", Context.MODE_PRIVATE)
    private var student = ""
    private var guided: TeacherSessionClient? = null
    private var studyProfile: StudentStudyProfile? = null
    private var study: StudyActivity? = null
    private var planPoll: Job? = null
    private var chatJob: Job? = null
    /**
     * chatGeneration and teacherGeneration are bumped to make running requests stale; a request
     * compares its captured value when it returns.
     */
    private var chatGeneration = 0
    private var teacherGeneration = 0
    /**
     * Stops a second teacherTurn from starting until the current fetch succeeds, fails, or is
     * reset by streamQuestion, open or releaseAccount.
     */
    private var teacherInFlight = false
    private var teacherView: TeacherView? = null
    private val teacherLock = Mutex()
    private var foreground = true
    /**
     * Operation to send automatically once the current teacher reply ends; teacherFinished runs it
     * and clears it first so it runs once.
     */
    private var teacherAuto = ""
    private var teacherAwait = false
    /**
     * teacherRetryOp keeps the last operation other than "retry" and is cleared on success, so a
     * non-null value means a retry is on offer.
     */
    private var teacherRetryOp: String? = null; private var teacherRetryInitial = false; private var teacherStudentName = "Arkadaşım"
    private var pendingSpeech: String? = null
    /**
     * sharedReady is true only after a successful fetch or push. sharedDirty is set when a push
     * starts and cleared once the pushed turns still match the local tail, which stops
     * refreshShared from overwriting turns that were not sent yet.
     */
    private var sharedRevision = ""; private var sharedReady = false; private var sharedDirty = false
    private var referenceSource = ""
    private var studyPrompt = ""
    private val studyProfileLock = Mutex()
    private val sharedLock = Mutex()
    /**
     * The retry option needs both a guided session and a failed operation that is still recorded.
     */
    val canRetryTeacher: Boolean get() = guided != null && teacherRetryOp != null

    private fun voiceUnavailable() {
        mutable.value = mutable.value.copy(error = "Türkçe cihaz sesi hazır değil. Ayarlar → Türkçe çevrimdışı ses ayarlarından ses paketini yükle. Yazılı yanıtı kullanabilirsin.")
    }

    fun setTrack(value: String) {
        // A different track clears the active lesson and its step position.
        if (track != value) { activeLesson = null; step = 0 }
        track = value
    }

    /**
     * Reads and validates the picked document on the IO dispatcher, then merges it with the
     * bundled units only, so the new pack wins on duplicate ids. Units from an earlier pack that
     * are missing from this one leave the list. Any running reply is stopped before the list and
     * teacher are swapped.
     */
    fun importPack(uri: Uri) {
        viewModelScope.launch {
            try {
                val updated = withContext(Dispatchers.IO) {
                    val text = getApplication<Application>().contentResolver.openInputStream(uri)!!.bufferedReader().use { it.readText() }
                    val pack = LocalTeacher.validatePack(text)
                    packFile.writeText(text)
                    (bundled + pack).associateBy { it.getString("id") }.values.toList()
                }
                stopReply()
                lessons = updated
                teacher = LocalTeacher(updated)
                activeLesson = null
                mutable.value = mutable.value.copy(label = "Yerel hafıza · ${lessons.size} ders", error = null)
            } catch (error: Exception) {
                // Cancellation is rethrown so that viewModelScope cancellation still ends the
                // coroutine instead of showing as an error.
                if (error is CancellationException) throw error
                mutable.value = mutable.value.copy(error = error.message ?: "Paket yüklenemedi.")
            }
        }
    }

    /**
     * Does nothing without a study profile. It stores the prompt signature so syncStudyProfile
     * repeats the question only when the prompt actually changes. It keeps at most 60 turns.
     */
    private fun showStudyMessage(message: String, voice: Boolean = true) {
        val profile = studyProfile ?: return
        teacherAuto = ""; teacherAwait = false; stopAudio()
        studyPrompt = profile.promptSignature()
        mutable.value = mutable.value.copy(turns = (mutable.value.turns + MerakliTurn("model", message)).takeLast(60), busy = false, topic = "", label = "Tanışma ve konu seçimi", error = null, partial = message)
        save()
        // After speaking, the microphone opens only if the same profile is still in place and not
        // yet approved.
        if (voice && foreground) cloudVoice.speak(message) { if (studyProfile === profile && !profile.approved) mutable.value = mutable.value.copy(listening = true) }
    }

    /**
     * Syncs run one at a time under studyProfileLock. The owner and profile are captured at
     * launch, so a result that arrives after an account change is ignored.
     */
    private fun syncStudyProfile(subject: String? = null, topic: String? = null, announce: Boolean = false) {
        val profile = studyProfile ?: return
        val owner = student
        viewModelScope.launch {
            studyProfileLock.withLock {
                try {
                    withContext(Dispatchers.IO) { profile.sync(subject, topic) }
                    // Announces only when forced, or when the profile's prompt differs from the
                    // one last shown.
                    if (owner == student && studyProfile === profile && !profile.approved && (announce || profile.promptSignature() != studyPrompt)) showStudyMessage(profile.currentPrompt())
                    if (owner == student && studyProfile === profile) openTeacher()
                } catch (error: Exception) {
                    if (error is CancellationException) throw error
                    // On failure only the label changes; the profile stays on the device and a
                    // later call syncs again.
                    if (owner == student && studyProfile === profile) mutable.value = mutable.value.copy(label = "Öğrenci bilgilerin bu cihazda kayıtlı · Hesap eşitlemesi yeniden denenecek")
                }
            }
        }
    }

    /**
     * Returns false when there is no profile or the profile does not treat the text as its own
     * reply, so ask goes on with normal routing. A confirmed subject and topic start a streamed
     * lesson built from a fixed confirmation sentence. Otherwise the profile's message is shown,
     * and when a proposal is needed the subject guessed from the text is sent along with the text
     * as the topic.
     */
    private fun handleStudyReply(text: String, voice: Boolean): Boolean {
        val profile = studyProfile ?: return false
        val response = profile.reply(text) ?: return false
        mutable.value = mutable.value.copy(turns = (mutable.value.turns + MerakliTurn("user", text.take(4_000))).takeLast(60))
        save()
        val selected = response.selected
        if (selected != null) {
            syncStudyProfile()
            guided?.subject = selected.optString("subject")
            conversationForeground = false
            streamQuestion("${selected.optString("subject")} dersinde “${selected.optString("topic")}” konusunu çalışmayı onayladım. Bu konuyu sınıfıma uygun, küçük adımlarla anlat. Bir örnekten sonra bana bir soru sor ve yanıtımı bekle.", voice)
        } else {
            showStudyMessage(response.message, voice)
            if (response.needsProposal) syncStudyProfile(studySubjectFromText(text).ifBlank { null }, text, true)
            else syncStudyProfile()
        }
        return true
    }

    /**
     * Reopens the microphone only when the teacher waits for an answer and nothing is loading or
     * speaking.
     */
    fun listeningIdle() { if (guided != null && foreground && teacherAwait && !mutable.value.busy && !mutable.value.speaking) mutable.value = mutable.value.copy(listening = true) }
    fun listeningStarted() { mutable.value = mutable.value.copy(listening = false) }
    /**
     * The speech-complete callback drives the next step through teacherFinished.
     */
    private fun teacherSpeak(text: String, direct: Boolean) { cloudVoice.speak(text) { teacherFinished(direct) } }

    /**
     * A pending automatic operation takes priority over listening. Listening opens only for
     * speech-started turns (direct is true).
     */
    private fun teacherFinished(direct: Boolean) {
        if (!foreground || guided == null) return
        if (teacherView == null) return openTeacher()
        if (teacherAuto.isNotBlank()) { val next = teacherAuto; teacherAuto = ""; teacherTurn(next, direct) }
        else if (teacherAwait && direct) mutable.value = mutable.value.copy(listening = true)
    }

    /**
     * The guided session's first turn, once the profile is approved, the shared record is in and
     * nothing else runs: the server answers "open" with the session as it stands.
     */
    private fun openTeacher() { if (studyProfile?.approved == true && teacherView == null && sharedReady) teacherTurn("open", false, initial = true) }

    fun retryTeacher() { teacherRetryOp?.let { teacherTurn("retry", true, initial = teacherRetryInitial) } }

    /**
     * Refuses while a chat or teacher request is running, and bumps teacherGeneration so any older
     * result is dropped. The user text is shown before the fetch. The fetch runs under teacherLock
     * on the IO dispatcher. A result is dropped if the account, client or generation changed;
     * teacherInFlight is then left to whoever made the change.
     */
    private fun teacherTurn(op: String, fromSpeech: Boolean, text: String = "", initial: Boolean = false) {
        val client = guided ?: return
        if (mutable.value.busy || teacherInFlight) return; val generation = ++teacherGeneration
        if (op != "retry") { teacherRetryOp = op; teacherRetryInitial = initial }
        teacherInFlight = true; val owner = student; stopAudio()
        mutable.value = mutable.value.copy(busy = true, listening = false, error = null, partial = "")
        if (text.isNotBlank()) mutable.value = mutable.value.copy(turns = (mutable.value.turns + MerakliTurn("user", text)).takeLast(60))
        viewModelScope.launch {
            teacherLock.withLock {
                try {
                    val view = withContext(Dispatchers.IO) { client.fetchView(op, text) }
                    if (owner != student || guided !== client || generation != teacherGeneration) return@withLock
                    teacherInFlight = false; teacherRetryOp = null; conversationForeground = false; client.subject = view.subject; teacherView = view; teacherAuto = view.autoNext
                    teacherAwait = view.awaitingReply; var reply = view.text.replace("{student_name}", teacherStudentName)
                    if (initial) {
                        // A resume greeting is used when there was previous activity on a topic
                        // and the phase is not idle or complete. Otherwise the greeting lists the
                        // subject and daily plan with blanks removed, so subject "Matematik" and
                        // plan ["Kesirler", ""] give "… Matematik. Kesirler. ".
                        val prefix = if (view.previousActivity.isNotBlank() && view.topic.isNotBlank() && view.phase !in setOf("idle", "complete")) "Merhaba $teacherStudentName! ${view.topic} konusuna kaldığımız yerden devam edelim. " else "Merhaba $teacherStudentName! " + (listOf(view.subject) + view.dailyPlan).filter(String::isNotBlank).joinToString(". ") + ". "
                        val invitation = if (view.phase == "idle") "Birlikte başlayalım." else view.text.replace("{student_name}", teacherStudentName)
                        // In the idle phase a "start" operation is queued, so the lesson begins by
                        // itself after the greeting.
                        if (view.phase == "idle") teacherAuto = "start"
                        reply = prefix + invitation
                    }
                    MerakliDeviceControl.topic = "${view.subject} · ${view.topic}"
                    // The study timer runs only in the active phases; every other phase ends it.
                    if (view.phase in setOf("teach", "practice", "quiz", "next")) study?.start(MerakliDeviceControl.topic, view.subject) else study?.finish()
                    val turn = MerakliTurn("model", reply)
                    val current = mutable.value.turns
                    boardLocal = false
                    // An identical last model turn is not added again, so a repeated view does not
                    // duplicate the message.
                    mutable.value = mutable.value.copy(turns = if (current.lastOrNull() == turn) current else (current + turn).takeLast(60), busy = false, label = view.planLabel.ifBlank { "Sesli öğretmen · ${view.subject}" }, partial = reply)
                    save()
                    if (foreground && fromSpeech) teacherSpeak(reply, fromSpeech)
                    else if (foreground && teacherAuto.isNotBlank()) { delay(1_500); teacherFinished(false) }
                } catch (error: Exception) {
                    if (error is CancellationException) throw error
                    // Errors are shown only for the current request; teacherRetryOp stays set, so
                    // retry is offered.
                    if (owner == student && guided === client && generation == teacherGeneration) { teacherInFlight = false; mutable.value = mutable.value.copy(busy = false, error = (error.message ?: "Derse bağlanamadım.") + " Kaldığın yer korunuyor.") }
                }
            }
        }
    }

    /**
     * Skipped for signed-out or demo use, while a push of local changes is pending, or while busy.
     * After a failed push it fetches again. sharedReady is cleared first so saveShared does not
     * push during the fetch.
     */
    private fun refreshShared() {
        val owner = student
        if (owner.isBlank() || owner == "demo" || (sharedDirty && sharedReady) || mutable.value.busy) return
        sharedReady = false
        viewModelScope.launch {
            sharedLock.withLock {
                try {
                    val state = withContext(Dispatchers.IO) { fetchShared(owner) }
                    if (owner != student) return@withLock
                    sharedRevision = state.getString("revision")
                    val value = state.optJSONObject("value")
                    referenceSource = value?.optString("source").orEmpty()
                    val turns = value?.optJSONArray("turns").rows().map { MerakliTurn(it.text("role"), it.text("text")) }
                    // Remote turns replace local ones only when no failed push left local turns
                    // unsent and there is no study profile or it is approved, so the introductory
                    // chat is not overwritten.
                    if (value != null && !sharedDirty && (studyProfile == null || studyProfile?.approved == true)) mutable.value = mutable.value.copy(turns = turns, label = "MimeTro hesabından devam", error = null, partial = turns.lastOrNull { it.role == "model" }?.text ?: "Bir konu seç; birlikte devam edelim.")
                    // Marks the record ready and pushes straight back, which also sends the
                    // current local tail.
                    sharedReady = true; saveShared(); openTeacher()
                } catch (error: Exception) {
                    if (error is CancellationException) throw error
                    if (owner == student) mutable.value = mutable.value.copy(error = "Diğer cihazdaki ders yüklenemedi. İnternet bağlantını kontrol et; kayıtlar cihazında korunuyor.")
                }
            }
        }
    }

    /**
     * Takes a snapshot of the last 40 turns and the source, and marks the record dirty before
     * launching. The push runs under sharedLock, so it waits for any refresh or earlier push.
     */
    private fun saveShared() {
        if (!sharedReady || student.isBlank() || student == "demo") return
        val owner = student; val source = referenceSource; val turns = mutable.value.turns.takeLast(40); sharedDirty = true
        viewModelScope.launch {
            sharedLock.withLock {
                try {
                    if (owner != student || !sharedReady) return@withLock
                    val value = JSONObject().put("source", source).put("turns", JSONArray(turns.map { JSONObject().put("role", it.role).put("text", it.text.take(20_000)) }))
                    val state = withContext(Dispatchers.IO) { pushShared(owner, value) }
                    // Dirty is cleared only if no turns were added during the push; otherwise the
                    // later save call pushes again.
                    if (owner == student) { sharedRevision = state.getString("revision"); if (mutable.value.turns.takeLast(40) == turns) sharedDirty = false }
                } catch (error: Exception) {
                    if (error is CancellationException) throw error
                    // A failed push clears sharedReady, which stops further pushes until
                    // refreshShared succeeds.
                    if (owner == student) { sharedReady = false; mutable.value = mutable.value.copy(error = error.message ?: "Ders eşitlenemedi; yerel kayıt korunuyor.") }
                }
            }
        }
    }

    fun pauseTeacher() { if (guided != null) teacherTurn("pause", true) else stopReply() }
    fun finishLesson() { study?.finish(); stopReply() }

    fun releaseAccount() {
        // Bumping teacherGeneration drops any teacher result still in flight. finishLesson runs
        // while student still holds the leaving id, so its stop note is saved under that account.
        planPoll?.cancel(); planPoll = null; teacherGeneration++; studyProfile = null; conversationForeground = false; finishLesson(); guided = null; teacherView = null; teacherAuto = ""; teacherAwait = false; teacherInFlight = false; teacherRetryOp = null; study = null; student = ""
        sharedReady = false; sharedDirty = false; sharedRevision = ""; activeLesson = null; pendingSpeech = null; referenceSource = ""; step = 0; MerakliDeviceControl.topic = ""; MerakliDeviceControl.conversation = JSONArray(); mutable.value = MerakliMobileState()
    }
    fun stopReply() {
        // Bumping chatGeneration makes the value captured by streamQuestion stale for the running
        // streamAnswer.
        chatGeneration++; chatJob?.cancel(); chatJob = null; pendingSpeech = null; stopAudio()
        val answered = if (mutable.value.busy) mutable.value.partial else ""
        // The partial text of a reply still coming is kept as a model turn ending with a stop
        // marker; a finished reply is already a turn.
        mutable.value = mutable.value.copy(turns = if (answered.isBlank()) mutable.value.turns else (mutable.value.turns + MerakliTurn("model", "$answered\n[Yanıt durduruldu]")).takeLast(60), busy = false, topic = "")
        save()
    }

    /**
     * The display name is the first word of the account name, or a fixed fallback. A null account
     * maps to "demo". Reopening the same account only updates the name.
     */
    fun open(account: Account?) {
        teacherStudentName = account?.name?.trim()?.substringBefore(' ')?.ifBlank { null } ?: "Arkadaşım"
        val owner = account?.id ?: "demo"
        if (owner == student) return
        stopReply(); study?.finish(); student = owner; studyProfile = null; sharedReady = false; sharedDirty = false; sharedRevision = ""; referenceSource = ""; teacherView = null; teacherAuto = ""; teacherAwait = false; teacherInFlight = false; teacherRetryOp = null; activeLesson = null; step = 0
        // Keeps the first run of digits in the grade, so "7. sınıf" gives track "7"; no digits
        // gives "".
        track = Regex("\\d+").find(account?.grade.orEmpty())?.value ?: ""
        // Study tracking and the guided teacher exist only for role "ogrenci".
        study = if (account?.role == "ogrenci") StudyActivity(getApplication(), owner) else null
        MerakliDeviceControl.topic = ""; MerakliDeviceControl.conversation = JSONArray()
        // Unreadable stored history falls back to an empty list instead of failing.
        val history = try { JSONArray(memory.getString(owner, "[]")) } catch (error: Exception) { JSONArray() }
        MerakliDeviceControl.conversation = history
        val restored = history.rows().map { MerakliTurn(it.text("role"), it.text("text")) }.takeLast(60)
        val partial = restored.lastOrNull { it.role == "model" }?.text.orEmpty()
        val opening = restored.ifEmpty { listOf(MerakliTurn("model", "Merhaba ${account?.name?.substringBefore(' ') ?: "arkadaşım"}! Hadi birlikte çalışalım. Önce konuyu keşfedeceğiz, ardından küçük bir alıştırma yapacağız.")) }
        mutable.value = MerakliMobileState(turns = opening, partial = partial)
        // Each teacher request is posted to the mobile teacher endpoint with the plan device id
        // added.
        guided = if (account?.role == "ogrenci") TeacherSessionClient(owner) { request -> NativeApi(SessionStore(getApplication())).request("/mobile/merakli/teacher", request.put("plan_device_id", planDeviceId(getApplication()))) }.apply { subject = "auto" } else null
        planPoll?.cancel()
        guided?.let { client ->
            studyProfile = account?.let { StudentStudyProfile(getApplication(), it) }
            conversationForeground = false
            studyProfile?.let { value -> showStudyMessage(value.opening()); syncStudyProfile(announce = true) }
            refreshShared()
            // Every 30 s, while the student is idle, checks whether the study plan token has changed.
            planPoll = viewModelScope.launch {
                while (student == owner) {
                    delay(30_000); val active = guided ?: break
                    if (!foreground || teacherRetryOp != null || mutable.value.busy || mutable.value.speaking) continue
                    // Only the label changes when the token differs from the current view's plan
                    // token; the lesson is not switched.
                    try { val token = withContext(Dispatchers.IO) { fetchPlanToken() }; if (student == owner && guided === active && foreground && teacherRetryOp == null && !mutable.value.busy && !mutable.value.speaking && token != active.view?.planToken) mutable.value = mutable.value.copy(label = "Yeni çalışma planı var; dersini ve konunu birlikte seçebiliriz.") } catch (error: Exception) { if (error is CancellationException) throw error }
                }
            }
        } ?: refreshShared()
    }

    /**
     * Writes the last 60 turns to the device-control mirror and to preferences (apply writes in
     * the background), then pushes to the shared record.
     */
    private fun save() {
        MerakliDeviceControl.conversation = JSONArray(mutable.value.turns.takeLast(60).map { JSONObject().put("role", it.role).put("text", it.text) })
        memory.edit().putString(student, JSONArray(mutable.value.turns.takeLast(60).map { JSONObject().put("role", it.role).put("text", it.text) }).toString()).apply()
        saveShared()
    }

    fun lesson(unit: JSONObject, voice: Boolean = false) {
        stopReply(); activeLesson = LocalTeacher.parse(unit); step = 0; boardLocal = true
        val steps = unit.optJSONArray("steps") ?: JSONArray()
        // Board text for title "T", summary "S" and steps ["a", "b"] is "T\n\nS\n\n1. a\n2. b".
        val answer = "${unit.text("title")}\n\n${unit.text("summary")}\n\n${(0 until steps.length()).joinToString("\n") { "${it + 1}. ${steps.optString(it)}" }}"
        MerakliDeviceControl.topic = "${unit.text("subject")} · ${unit.text("title")}"; study?.start(MerakliDeviceControl.topic, unit.text("subject"))
        mutable.value = mutable.value.copy(label = "Cihazdaki ders hafızası", error = null, partial = answer)
        referenceSource = ""
        mutable.value = mutable.value.copy(turns = (mutable.value.turns + MerakliTurn("model", answer)).takeLast(60))
        save()
        if (voice) speak(answer)
    }
    /**
     * The study-profile reply is checked first. The explanation pattern is matched against
     * normalized text, so question words written with or without Turkish letters both match.
     */
    fun ask(text: String, voice: Boolean) {
        if (text.isBlank() || handleStudyReply(text, voice)) return
        val explanationRequest = Regex("\\b(nedir|ne demek|kac|neden|nicin|coz\\w*|hesapla\\w*|acikla\\w*|anlat\\w*)\\b").containsMatchIn(LocalTeacher.normalize(text))
        val activeTeacher = guided
        // In a guided session, text containing "yavas" slows the cloud voice to 0.85.
        // Explanations, and any input while busy, in flight or in an open chat, go to
        // streamQuestion; other text becomes a teacher "utterance".
        if (activeTeacher != null) { if (LocalTeacher.normalize(text).contains("yavas")) cloudVoice.setSpeed(.85f); if (explanationRequest || mutable.value.busy || teacherInFlight || conversationForeground) streamQuestion(text, voice) else teacherTurn("utterance", voice, text); return }
        if (student != "demo" && !sharedReady) {
            mutable.value = mutable.value.copy(error = "Ortak ders kaydı henüz eşitlenmedi. İnternet bağlantını kontrol edip Meraklı'yı yeniden aç.")
            return
        }
        val normalized = LocalTeacher.normalize(text.trim()).trimEnd('.', '!', '?')
        val lesson = activeLesson
        // "devam" increments step before the bounds check, so from step 0 it shows "2. adım" with
        // steps[1]. Past the last step it shows the completion message, and step keeps growing.
        val local = if (lesson != null && normalized in setOf("devam", "sonraki adim", "sonraki", "devam et")) { step++; if (step < lesson.steps.size) "${step + 1}. adım\n\n${lesson.steps[step]}" else "Bu konunun kayıtlı adımları tamamlandı. Tekrar etmek için ‘baştan anlat’ yazabilir veya yeni bir konu seçebilirsin." } else if (lesson != null && normalized in setOf("tekrar", "bastan anlat", "tekrar anlat")) { step = 0; lesson.board() } else if (lesson != null && normalized in setOf("adim adim", "adim adim anlat")) { step = 0; "${lesson.title}\n\n1. adım\n\n${lesson.steps.first()}\n\nSonraki adım için ‘devam’ yaz." } else {
        // Local search runs only in demo mode. A single match becomes the active lesson; several
        // matches are listed by title for the user to pick from.
        val matches = if (student == "demo") teacher.find(text, track) else emptyList(); if (matches.size == 1) { activeLesson = matches.first(); step = 0; MerakliDeviceControl.topic = "${matches.first().subject} · ${matches.first().title}"; matches.first().board() } else if (matches.size > 1) "Cihazında bu soruyla ilişkili birden fazla konu var. Konu adını yazarak seçebilirsin:\n\n${matches.joinToString("\n") { "• ${it.title}" }}" else null }
        if (local != null) { study?.start(MerakliDeviceControl.topic, activeLesson?.subject.orEmpty()); stopReply(); mutable.value = mutable.value.copy(turns = (mutable.value.turns + MerakliTurn("user", text.take(4_000))).takeLast(60)); localReply(local, voice); return }
        // Demo users get an error instead of a network answer; signed-in users get a streamed
        // answer.
        if (student == "demo") mutable.value = mutable.value.copy(error = "Konu anlatımlarını giriş yapmadan inceleyebilirsin. Meraklı ile konuşmak için öğrenci hesabınla giriş yap.") else streamQuestion(text, voice)
    }

    /**
     * Marks the reply as local, so speak uses the device voice.
     */
    private fun localReply(answer: String, voice: Boolean) { stopReply(); boardLocal = true; study?.start(MerakliDeviceControl.topic.ifBlank { "Yerel ders" }); mutable.value = mutable.value.copy(turns = (mutable.value.turns + MerakliTurn("model", answer)).takeLast(60), label = "Cihazdaki ders hafızası", error = null, partial = answer); save(); if (voice) speak(answer) }
    private fun streamQuestion(question: String, voice: Boolean) {
        // Stops the teacher session flow and any running chat. The generation is read after
        // stopReply has bumped it, so it identifies this new stream.
        teacherGeneration++; teacherAuto = ""; teacherAwait = false; teacherInFlight = false; teacherRetryOp = null; conversationForeground = true; stopReply(); val generation = chatGeneration; boardLocal = false; activeLesson = null
        MerakliDeviceControl.topic = studySubjectFromText(question).ifBlank { "Meraklı ile çalışma" }; study?.start(MerakliDeviceControl.topic.ifBlank { "Meraklı ile çalışma" })
        // History is the last 8 turns taken before the question is added.
        val history = mutable.value.turns.takeLast(8)
        mutable.value = mutable.value.copy(turns = (mutable.value.turns + MerakliTurn("user", question.take(4_000))).takeLast(60), busy = true, label = "Sorunu aldım; sınıfına uygun yanıt hazırlanıyor…", error = null, partial = "")
        save(); chatJob = viewModelScope.launch { streamAnswer(question, history, voice, generation) }
    }

    /**
     * With a guided session, going to the background stops audio and listening. Coming back
     * resyncs the profile and repeats its prompt if it is not yet approved.
     */
    fun setForeground(value: Boolean) {
        study?.visibility(value); val returned = value && !foreground; foreground = value
        if (guided != null) {
            if (!value) { stopAudio(); mutable.value = mutable.value.copy(listening = false); return }
            if (returned) { syncStudyProfile(); if (studyProfile?.approved == false) studyProfile?.let { showStudyMessage(it.currentPrompt()) } }
            return
        }
        // Without a guided session, returning refreshes the shared record and plays any queued
        // speech.
        if (!value) stopAudio() else { refreshShared(); pendingSpeech?.let { pendingSpeech = null; speak(it) } }
    }

    /**
     * Voice order: the guided teacher first, then the cloud voice for signed-in non-local answers,
     * then the device voice. If the device voice refuses the text, the unavailability error is
     * shown.
     */
    fun speak(text: String) { if (!foreground) return; stopAudio(); if (guided != null) teacherSpeak(text, true) else if (!boardLocal && student != "demo" && student.isNotBlank()) cloudVoice.speak(text) else if (!localVoice.enqueue(text)) voiceUnavailable() }
    fun stopAudio() { cloudVoice.stop(); localVoice.stop(); mutable.value = mutable.value.copy(speaking = false, level = 0f) }
    /**
     * Removes the stored history and clears student, so a later open for the same account reloads
     * from scratch.
     */
    fun clear() { study?.finish(); pendingSpeech = null; stopAudio(); chatJob?.cancel(); memory.edit().remove(student).apply(); student = ""; mutable.value = MerakliMobileState() }
    private val api get() = NativeApi(SessionStore(getApplication()))

    /**
     * Reads the answer stream line by line into partial; the whole answer then becomes a model
     * turn and is spoken when asked. A stopped or replaced stream (generation) or an account
     * change drops what comes after.
     */
    private suspend fun streamAnswer(question: String, history: List<MerakliTurn>, voice: Boolean, generation: Int) {
        val owner = student
        fun current() = owner == student && generation == chatGeneration
        try {
            val body = JSONObject().put("question", question).put("grade", track)
                .put("history", JSONArray(history.map { JSONObject().put("role", it.role).put("text", it.text) }))
            var answer = ""
            withContext(Dispatchers.IO) {
                api.stream("/mobile/merakli/ask", body) { line ->
                    val delta = runCatching { JSONObject(line).text("delta") }.getOrDefault("")
                    if (delta.isNotEmpty() && current()) { answer += delta; mutable.value = mutable.value.copy(partial = answer) }
                }
            }
            if (!current()) return
            chatJob = null
            mutable.value = mutable.value.copy(turns = (mutable.value.turns + MerakliTurn("model", answer)).takeLast(60), busy = false, label = "Meraklı yanıtladı", partial = answer)
            save()
            if (voice) speak(answer) else openTeacher()
        } catch (error: Exception) {
            if (error is CancellationException) throw error
            if (current()) mutable.value = mutable.value.copy(busy = false, error = error.message ?: "Yanıt alınamadı.")
        }
    }

    /**
     * The account's shared tutoring record: {revision, value}; value is null before the first push.
     */
    private fun fetchShared(owner: String): JSONObject = api.request("/mobile/merakli/shared?student_id=$owner")

    private fun pushShared(owner: String, value: JSONObject): JSONObject = api.request("/mobile/merakli/shared", JSONObject().put("student_id", owner).put("revision", sharedRevision).put("value", value))

    private fun fetchPlanToken(): String = api.request("/mobile/merakli/plan-token").text("token")

    override fun onCleared() { chatJob?.cancel(); study?.finish(); stopAudio(); localVoice.close(); super.onCleared() }
}
