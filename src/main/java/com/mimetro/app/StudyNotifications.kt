/*
 * Shows study-event notifications to accounts whose role is "veli" or "ogretmen". Events arrive by
 * Firebase push or by polling the server. bind stores the current user in shared preferences,
 * fetches and caches the push configuration, initializes Firebase from it and registers the
 * messaging token. display checks recipient, permission, event age and a per-user list of seen ids
 * before posting, so the same event id reaching it by push and by poll is shown only once.
 */
package com.mimetro.app

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.google.firebase.messaging.FirebaseMessaging
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

object StudyNotifications {
    private const val CHANNEL = "student_lessons_v1"
    /**
     * SupervisorJob keeps one failed launch from cancelling the scope for later launches.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private fun prefs(c: Context) = c.getSharedPreferences("study_notifications", Context.MODE_PRIVATE)
    /**
     * Below API 33 there is no runtime notification permission, so it counts as granted.
     */
    fun permitted(c: Context) = Build.VERSION.SDK_INT < 33 || c.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
    fun initialize(c: Context) {
        val manager = c.getSystemService(NotificationManager::class.java)
        manager.createNotificationChannel(NotificationChannel(CHANNEL, "Öğrencilerin dersleri", NotificationManager.IMPORTANCE_HIGH).apply {
            description = "Bağlı öğrencinin derse başlama ve bitirme bildirimleri"
            enableVibration(true); lockscreenVisibility = Notification.VISIBILITY_PRIVATE
        })
        // Runs only when no Firebase app exists yet; a missing cached config is skipped, and
        // runCatching swallows a malformed one.
        if (FirebaseApp.getApps(c).isEmpty()) prefs(c).getString("config", null)?.let { runCatching { val config = JSONObject(it); FirebaseApp.initializeApp(c, FirebaseOptions.Builder().setApplicationId(config.getString("app_id")).setApiKey(config.getString("api_key")).setProjectId(config.getString("project_id")).setGcmSenderId(config.getString("sender_id")).build()) } }
    }
    fun bind(c: Context, account: Account?) {
        // A null account or any other role gives an empty user, which unbinds notifications.
        val user = account?.takeIf { it.role in listOf("veli", "ogretmen") }?.id.orEmpty()
        val store = prefs(c)
        // Changing the user, including to empty, clears shown notifications so the previous
        // account's events do not linger.
        if (store.getString("user", "") != user) c.getSystemService(NotificationManager::class.java).cancelAll()
        store.edit().putString("user", user).apply()
        if (user.isEmpty()) return
        // The config is saved before initialize() because initialize reads it from prefs; all
        // failures are swallowed.
        scope.launch { runCatching { val data = NativeApi(SessionStore(c)).request("/mobile/push-config"); if (data.optBoolean("enabled")) { store.edit().putString("config", data.toString()).apply(); initialize(c); FirebaseMessaging.getInstance().token.addOnSuccessListener { register(c,it) } } } }
    }
    fun register(c: Context, token:String) {
        val user=prefs(c).getString("user","").orEmpty()
        if(user.isBlank()) return
        // The user is checked again inside the coroutine so a token is not sent for a user who
        // changed meanwhile.
        scope.launch{runCatching{if(prefs(c).getString("user","")==user)NativeApi(SessionStore(c)).request("/mobile/push-token",JSONObject().put("token",token).put("enabled",permitted(c)).put("user_id",user))}}
    }
    /**
     * Serialized so concurrent push and poll calls do not both read the seen list before either
     * adds the id.
     */
    @Synchronized
    fun display(c: Context, data: Map<String,String>) {
        val store=prefs(c); val user=store.getString("user","").orEmpty(); val id=data["id"] ?: return
        if (user.isBlank() || data["recipient_id"]!=user || !permitted(c)) return
        val occurred=data["occurred_at"]?.toLongOrNull() ?: return
        // Only events from the last 30 minutes, allowing a minute of clock skew
        val age=System.currentTimeMillis()/1000-occurred; if (age < -60 || age >= 1801) return
        val seen=store.getString("seen_$user","").orEmpty().split(',').filter{it.isNotBlank()}
        if(id in seen) return
        if (data["body"].isNullOrBlank()) return
        val notification=StudyNotificationPresentation.build(c, CHANNEL, id, data, occurred)
        // The id's hash is the notification id, so reposting the same event id replaces the
        // earlier notification.
        c.getSystemService(NotificationManager::class.java).notify(id.hashCode(), notification)
        // Remember the most recent 200 shown ids per user
        store.edit().putString("seen_$user",(seen+id).takeLast(200).joinToString(",")).apply()
    }
    /**
     * Failures of the request or parsing are swallowed.
     */
    suspend fun poll(c: Context, account: Account) {
        if(account.role !in listOf("veli","ogretmen")) return
        runCatching {
            val items=withContext(Dispatchers.IO){rows(NativeApi(SessionStore(c)).request("/mobile/study-notifications").optJSONArray("data"))}
            // Items are displayed in reverse server order. A missing occurred_at becomes 0, which
            // the age check rejects.
            items.reversed().forEach {
                display(c, mapOf("id" to text(it,"id"), "recipient_id" to account.id, "title" to text(it,"title"), "body" to text(it,"message"), "occurred_at" to it.optLong("occurred_at").toString(), "student_id" to text(it,"student_id"), "student_name" to text(it,"student_name"), "subject" to text(it,"subject"), "topic" to text(it,"topic"), "kind" to text(it,"kind"), "homework_id" to text(it,"homework_id")))
            }
        }
    }
}
