/*
 * The state behind the start, sign-in and the parent/teacher dashboard. NativeState is one
 * immutable value in a StateFlow; every action copies it with the fields it changes. Actions that
 * the user starts set busy while their request runs and show the server's message as error when
 * it fails; the monitor's silent refreshes set monitorError instead.
 */
package com.mimetro.app

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.net.URLEncoder
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

data class NativeState(
    val account: Account? = null,
    val busy: Boolean = false,
    val loading: Boolean = false,
    val error: String? = null,
    val message: String? = null,
    /** The module key of the rows shown; "" is the dashboard's own page. */
    val tab: String = "",
    val rows: List<JSONObject> = emptyList(),
    val page: Int = 1,
    val hasMore: Boolean = false,
    val people: List<JSONObject> = emptyList(),
    val students: List<JSONObject> = emptyList(),
    /** The student being reported on, with its policy and device permissions. */
    val selected: JSONObject? = null,
    val live: JSONObject? = null,
    val sessions: List<JSONObject> = emptyList(),
    val homework: List<JSONObject> = emptyList(),
    val notifications: List<JSONObject> = emptyList(),
    val recordsReady: Boolean = false,
    val detail: JSONObject? = null,
    val devices: List<JSONObject> = emptyList(),
    val monitorError: String? = null,
)

class NativeModel(application: Application) : AndroidViewModel(application) {
    private val store = SessionStore(application)
    private val api = NativeApi(store)
    private val mutable = MutableStateFlow(NativeState(account = store.account))
    val state: StateFlow<NativeState> = mutable.asStateFlow()

    init { if (isParent()) refreshParentLearning() }

    private fun isParent() = mutable.value.account?.role in listOf("veli", "ogretmen")
    private fun update(change: NativeState.() -> NativeState) { mutable.value = mutable.value.change() }
    private suspend fun call(path: String, body: JSONObject? = null) = withContext(Dispatchers.IO) { api.request(path, body) }
    private fun query(value: String) = URLEncoder.encode(value, "UTF-8")

    /**
     * One user action at a time: a second one is refused while busy.
     */
    private fun act(block: suspend () -> Unit) {
        if (mutable.value.busy) return
        update { copy(busy = true, error = null, message = null) }
        viewModelScope.launch {
            try { block() } catch (error: Exception) {
                if (error is CancellationException) throw error
                update { copy(error = error.message ?: "İşlem tamamlanamadı.") }
            } finally { update { copy(busy = false) } }
        }
    }

    private suspend fun signedIn(response: JSONObject) {
        val user = response.getJSONObject("user")
        val account = Account(user.text("id"), user.text("full_name"), user.text("role"), user.text("grade_level"))
        store.save(response.getString("token"), account)
        mutable.value = NativeState(account = account, busy = true)
        if (isParent()) loadParent()
    }

    fun login(role: String, email: String, password: String) = act {
        signedIn(call("/auth/login", JSONObject().put("role", role).put("email", email.trim()).put("password", password)))
    }

    fun register(role: String, form: JSONObject) = act { signedIn(call("/auth/register", form.put("role", role))) }

    fun logout() {
        store.clear()
        mutable.value = NativeState()
    }

    /**
     * Reloads the linked students, the notifications and the report of the selected student (the
     * first one when none is selected yet).
     */
    fun refreshParentLearning() = act { loadParent() }

    private suspend fun loadParent() {
        update { copy(loading = true) }
        try {
            val students = call("/parent/students").optJSONArray("data").rows()
            val notices = call("/parent/notifications").optJSONArray("data").rows()
            update { copy(students = students, notifications = notices) }
            val current = mutable.value.selected?.text("id")?.takeIf { id -> students.any { it.text("id") == id } } ?: students.firstOrNull()?.text("id")
            if (current != null) loadReport(current) else update { copy(selected = null, live = null, sessions = emptyList(), homework = emptyList(), devices = emptyList(), recordsReady = true) }
        } finally { update { copy(loading = false) } }
    }

    private suspend fun loadReport(studentId: String) {
        val report = call("/parent/report?student_id=${query(studentId)}")
        update { copy(selected = report.optJSONObject("student"), live = report.optJSONObject("live"), sessions = report.optJSONArray("sessions").rows(), homework = report.optJSONArray("homework").rows(), devices = report.optJSONArray("devices").rows(), recordsReady = true, monitorError = null) }
    }

    fun report(student: JSONObject) = act { update { copy(tab = "", detail = null) }; loadReport(student.text("id")) }

    fun reportHomework(item: JSONObject) = openNotificationHomework(item.text("id"))

    fun openNotificationHomework(id: String) = act {
        val detail = call("/parent/homework?id=${query(id)}").getJSONObject("data")
        update { copy(detail = detail) }
    }

    fun link(code: String) = act {
        val response = call("/parent/link", JSONObject().put("code", code.trim()))
        update { copy(message = response.text("message")) }
        val students = call("/parent/students").optJSONArray("data").rows()
        update { copy(students = students) }
        students.lastOrNull()?.let { loadReport(it.text("id")) }
    }

    /**
     * Opens a module's first page; "" goes back to the dashboard's own page.
     */
    fun load(key: String) = act {
        if (key.isBlank()) { update { copy(tab = "", rows = emptyList(), detail = null) }; return@act }
        val response = call("/parent/module?key=${query(key)}&page=1")
        update { copy(tab = key, rows = response.optJSONArray("data").rows(), page = 1, hasMore = response.optBoolean("has_more"), people = response.optJSONArray("people")?.rows() ?: people, detail = null) }
    }

    /**
     * Buying goes to billing, whose stand-in takes no payment; its answer is shown.
     */
    fun buy(item: JSONObject) = act {
        val response = call("/billing/checkout", JSONObject().put("package_id", item.text("id")))
        update { copy(message = response.text("message")) }
    }

    fun more() = act {
        val page = mutable.value.page + 1
        val response = call("/parent/module?key=${query(mutable.value.tab)}&page=$page")
        update { copy(rows = rows + response.optJSONArray("data").rows(), page = page, hasMore = response.optBoolean("has_more")) }
    }

    /**
     * A row naming a peer starts (or reopens) the conversation with that person; any other row is
     * shown as it is.
     */
    fun detail(row: JSONObject) {
        if (row.text("peer_id").isNotBlank()) act { showConversation(call("/parent/conversations", JSONObject().put("peer_id", row.text("peer_id"))).getJSONObject("data")) }
        else update { copy(detail = row) }
    }

    fun conversation(row: JSONObject) = act { showConversation(call("/parent/messages?conversation_id=${query(row.text("id"))}").getJSONObject("data")) }

    private fun showConversation(conversation: JSONObject) { update { copy(detail = conversation) } }

    /**
     * Opens the account's own record, the one the support team changes on request.
     */
    fun edit() = act { showConversation(call("/parent/profile").getJSONObject("data")) }

    fun closeDetail() = update { copy(detail = null) }

    /**
     * Sends one command to one computer of the student; its status arrives with the next refresh.
     */
    fun controlMerakli(studentId: String, device: JSONObject, action: String, program: JSONObject? = null) = act {
        val body = JSONObject().put("student_id", studentId).put("device_id", device.text("device_id")).put("action", action)
        if (program != null) body.put("program", program)
        call("/parent/devices/command", body)
        refreshDevices(studentId)
    }

    /**
     * Fetches a computer's archived records and hands the result over on the main thread.
     */
    fun archive(studentId: String, deviceId: String, done: (Result<List<JSONObject>>) -> Unit) {
        viewModelScope.launch {
            val result = try { Result.success(call("/parent/devices/archive?student_id=${query(studentId)}&device_id=${query(deviceId)}").optJSONArray("data").rows()) } catch (error: Exception) {
                if (error is CancellationException) throw error
                Result.failure(error)
            }
            done(result)
        }
    }

    fun closeMerakli(studentId: String, device: JSONObject) = controlMerakli(studentId, device, "close_merakli")

    private suspend fun refreshDevices(studentId: String) {
        val response = call("/parent/devices?student_id=${query(studentId)}")
        update { copy(devices = response.optJSONArray("data").rows(), selected = response.optJSONObject("student") ?: selected, monitorError = null) }
    }

    /**
     * The monitor's polling: no busy flag, a failure only sets monitorError.
     */
    fun refreshOnly() {
        val studentId = mutable.value.selected?.text("id") ?: return
        viewModelScope.launch {
            try { refreshDevices(studentId) } catch (error: Exception) {
                if (error is CancellationException) throw error
                update { copy(monitorError = error.message ?: "Cihaz bilgisi alınamadı.") }
            }
        }
    }

    /**
     * Asks for the open programs only when the student's policy lets the parent see them.
     */
    fun refreshAppsIfEnabled(studentId: String, deviceId: String?) {
        if (mutable.value.selected?.optJSONObject("policy")?.optBoolean("apps_visible") != true) return
        viewModelScope.launch {
            try {
                val apps = call("/parent/devices/apps?student_id=${query(studentId)}&device_id=${query(deviceId.orEmpty())}").optJSONObject("data") ?: JSONObject()
                update { copy(devices = devices.map { record -> apps.optJSONArray(record.text("device_id"))?.let { JSONObject(record.toString()).put("programs", it) } ?: record }) }
            } catch (error: Exception) {
                if (error is CancellationException) throw error
                update { copy(monitorError = error.message ?: "Açık uygulamalar alınamadı.") }
            }
        }
    }
}
