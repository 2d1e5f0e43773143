/*
 * The start: sets up the study-notification channel, then routes by the signed-in account. Signed
 * out, the welcome screen leads to sign-in or registration for a role, or to the demo lessons; a
 * student lands on the paid gate, a parent or teacher on the dashboard. Every account change binds
 * the notifications to it, and while a parent or teacher is signed in their events are polled.
 */
package com.mimetro.app

import android.Manifest
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        StudyNotifications.initialize(this)
        val homework = intent.getStringExtra("homework_id")
        setContent { MaterialTheme { MimeTroApp(viewModel(), homework) } }
    }
}

@Composable
internal fun MimeTroApp(model: NativeModel, homework: String? = null) {
    val state by model.state.collectAsState()
    val context = LocalContext.current
    var role by rememberSaveable { mutableStateOf<String?>(null) }
    var registering by rememberSaveable { mutableStateOf(false) }
    val account = state.account
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {}
    LaunchedEffect(account) {
        StudyNotifications.bind(context.applicationContext, account)
        // Signing out goes back to the welcome screen.
        if (account == null) { role = null; registering = false; return@LaunchedEffect }
        if (account.role !in listOf("veli", "ogretmen")) return@LaunchedEffect
        // A tapped homework notification opens that homework once the account's first load ends.
        if (homework != null) { model.state.first { !it.busy }; model.openNotificationHomework(homework) }
        if (Build.VERSION.SDK_INT >= 33 && !StudyNotifications.permitted(context)) permission.launch(Manifest.permission.POST_NOTIFICATIONS)
        while (true) {
            StudyNotifications.poll(context.applicationContext, account)
            delay(30_000)
        }
    }
    val chosen = role
    when {
        account?.role == "ogrenci" -> PaidMerakliScreen(account, model::logout)
        account != null -> ParentEditorialDashboard(state, model)
        chosen == "demo" -> MerakliMobileScreen(null) { role = null }
        chosen != null && registering -> RegistrationScreen(chosen, state, { registering = false }) { model.register(chosen, it) }
        chosen != null -> Column(Modifier.fillMaxSize().background(Paper).safeDrawingPadding().verticalScroll(rememberScrollState())) {
            LoginScreen(chosen, state.busy, state.error, { role = null }) { email, password -> model.login(chosen, email, password) }
            TextButton(onClick = { registering = true }, enabled = !state.busy) { Text("Hesabın yok mu? Kayıt ol") }
        }
        else -> WelcomeScreen { role = it }
    }
}
