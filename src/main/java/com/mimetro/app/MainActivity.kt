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
import android.util.Patterns
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import org.json.JSONObject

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

/*
 * Shared Compose UI pieces: a colour palette, a vector book illustration, entry points that
 * forward to PremiumWelcome and PremiumLogin, a registration form, an info card and a label lookup
 * for data keys. The registration form keeps each field in Compose state, recomputes on every
 * recomposition whether the form may be sent, and passes a JSONObject to the caller's submit
 * callback. The busy flag of NativeState disables both the back and submit buttons while a request
 * runs. The small MutableState helpers wrap reads and writes so that callbacks can update text or
 * flags by passing the state object.
 */
internal val Ink = Color(0xFF102C46)

internal val Orange = Color(0xFFF27B18)

internal val Mint = Color(0xFFBCE9E4)

internal val Paper = Color(0xFFF6F3ED)

internal val Green = Color(0xFFDFF3E8)

/**
 * Draws a white rounded Surface; its content lambda is empty, so only the card shape shows.
 */
@Composable
internal fun Brand(compact: Boolean = false) = Surface(shape = RoundedCornerShape(12.dp), color = Color.White) {
}

@Composable
internal fun BookArt(modifier: Modifier = Modifier) {
    Canvas(modifier) {
        // Artwork is drawn in a 360x240 design space and scaled to the canvas.
        val sx = size.width / 360f
        // Width and height scale separately, so the artwork stretches rather than keeping its
        // ratio: a 720x240 canvas gives sx=2 and sy=1.
        val sy = size.height / 240f
        withTransform({
            // The pivot is the top-left corner, so design coordinates map directly onto canvas
            // coordinates; with the default centre pivot the drawing would be shifted.
            scale(sx, sy, Offset.Zero)
        }) {
            val ring = Color(0xFF6D5C8C)
            // The stroke width is also in design units, so the ring outlines get thicker as the
            // canvas grows.
            drawOval(ring, Offset(24f, 42f), Size(306f, 153f), style = Stroke(1f))
            drawOval(Color(0xFF554766), Offset(65f, 18f), Size(235f, 205f), style = Stroke(1f))
            val cover = Path()
            cover.moveTo(88f, 106f); cover.lineTo(181f, 61f); cover.lineTo(286f, 111f); cover.lineTo(286f, 173f)
            cover.lineTo(204f, 216f); cover.lineTo(88f, 168f); cover.close()
            drawPath(cover, Color(0xFF8C70CB))
            // The left page and the right page share the edge from (195,106) to (195,179), which
            // forms the spine between them.
            val left = Path(); left.moveTo(107f, 80f); left.quadraticTo(152f, 76f, 195f, 106f); left.lineTo(195f, 179f); left.quadraticTo(148f, 149f, 107f, 152f); left.close()
            val right = Path(); right.moveTo(195f, 106f); right.quadraticTo(232f, 75f, 267f, 79f); right.lineTo(267f, 150f); right.quadraticTo(229f, 149f, 195f, 179f); right.close()
            drawPath(left, Color(0xFFFFDBAB))
            drawPath(right, Color(0xFFFFEACB))
            repeat(3) { i ->
                drawLine(Color(0xFFC49C77), Offset(120f, 99f + i * 13f), Offset(179f, 122f + i * 13f), 2f)
                // Each pass draws one line per page, 13 units below the previous one: for i=2 the
                // left line runs from (120,125) to (179,148).
                drawLine(Color(0xFFC49C77), Offset(211f, 120f + i * 13f), Offset(251f, 99f + i * 13f), 2f)
            }
            
            val sprout = Green
            drawCircle(sprout, radius = 23f, center = Offset(65f, 173f))
            drawLine(Ink, Offset(53f, 173f), Offset(77f, 173f), 3f)
            // Each plus-sign stroke spans 12 units either side of (65,173), so the cross stays
            // inside the radius-23 circle.
            drawLine(Ink, Offset(65f, 161f), Offset(65f, 185f), 3f)
            drawCircle(Color(0xFFFFC494), radius = 22f, center = Offset(300f, 61f))
            drawCircle(Mint, radius = 5f, center = Offset(58f, 72f))
            drawLine(Green, Offset(297f, 180f), Offset(317f, 180f), 2f)
            drawLine(Green, Offset(307f, 170f), Offset(307f, 190f), 2f)
        }
    }
}

/**
 * Forwards the selection callback unchanged.
 */
@Composable
internal fun WelcomeScreen(select: (String)->Unit) = PremiumWelcome(select)

/**
 * Always reports the fixed id "demo" through the same callback that role buttons use.
 */
internal fun selectDemo(select: (String)->Unit){select("demo")}

internal fun selectRole(select: (String)->Unit, role: String){select(role)}

/**
 * Forwards all arguments in order, and onForgot defaults to a no-op.
 */
@Composable
internal fun LoginScreen(role: String, busy: Boolean, error: String?, back: ()->Unit, onForgot: ()->Unit = {}, submit: (String,String)->Unit) = PremiumLogin(role, busy, error, back, onForgot, submit)

internal fun newTextState(): MutableState<String> = mutableStateOf("")

internal fun textValue(state: MutableState<String>) = state.value

internal fun flagValue(state: MutableState<Boolean>) = state.value

internal fun setFlag(state: MutableState<Boolean>, value: Boolean){state.value = value}

private fun setText(state: MutableState<String>, value: String){state.value = value}

internal fun emailChanged(state: MutableState<String>, it: String){setText(state,it)}

internal fun passwordChanged(state: MutableState<String>, it: String){setText(state,it)}

/**
 * Reads both values before clearing the field, so the callback gets the typed password; only the
 * password is reset and the email stays filled in.
 */
internal fun submitAndClear(submit: (String,String)->Unit, email: MutableState<String>, password: MutableState<String>){submit(textValue(email), textValue(password)); setText(password,"")}

/**
 * The form sends name, email, password and gradeLevel as one JSONObject; the grade field appears
 * only when role equals "ogrenci".
 */
@Composable
internal fun RegistrationScreen(role: String, state: NativeState, back: ()->Unit, submit: (JSONObject)->Unit) {
    val fullName = rememberSaveable { mutableStateOf("") }
    val email = rememberSaveable { mutableStateOf("") }
    // Uses remember instead of rememberSaveable, so the password is not written into saved
    // instance state and is empty again after the activity is recreated.
    val password = remember { mutableStateOf("") }
    val grade = rememberSaveable { mutableStateOf("") }
    Column(Modifier.fillMaxSize().background(Paper).safeDrawingPadding().imePadding().verticalScroll(rememberScrollState()).padding(24.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
        Brand()
        TextButton(back, enabled=!state.busy) { Text("← Geri") }
        Text("Keşfe katıl.", fontSize = 32.sp, fontWeight = FontWeight.Bold, color = Ink)
        Text("${roleLabel(role)} hesabı oluştur", color = Orange)
        OutlinedTextField(fullName.value, { fullName.value = it }, Modifier.fillMaxWidth(), label = { Text("Ad soyad") }, singleLine = true)
        OutlinedTextField(email.value, { email.value = it }, Modifier.fillMaxWidth(), label = { Text("E-posta") }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email), singleLine = true)
        OutlinedTextField(password.value, { password.value = it }, Modifier.fillMaxWidth(), label = { Text("Şifre") }, visualTransformation = PasswordVisualTransformation(), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password), singleLine = true)
        // Offers 13 options, keys "1" to "12" plus "Mezun"; for other roles, or if nothing is
        // picked, gradeLevel is sent as "".
        if (role == "ogrenci") Picker("Sınıf", grade.value, (1..12).map { "$it" to "$it. sınıf" } + listOf("Mezun" to "Mezun")) { grade.value = it }
        StatusMessages(state)
        // The email is trimmed before pattern matching, so trailing spaces do not block the form.
        // A blank name or a 7-character password keeps the button disabled.
        val enabled = !state.busy && fullName.value.isNotBlank() && Patterns.EMAIL_ADDRESS.matcher(email.value.trim()).matches() && password.value.length >= 8
        // Name and email are trimmed in the JSON but the password is sent exactly as typed;
        // clearing it afterwards makes the button disabled again until it is re-entered.
        Button(enabled = enabled, modifier = Modifier.fillMaxWidth().height(54.dp), onClick = {
            submit(JSONObject().put("fullName", fullName.value.trim()).put("email", email.value.trim()).put("password", password.value).put("gradeLevel", grade.value))
            password.value = ""
        }) { Text("Hesap oluştur") }
    }
}

/**
 * Draws a white card with a semibold title, a 10dp gap and a grey body text.
 */
@Composable
internal fun InfoCard(title: String, body: String) = Surface(Modifier.fillMaxWidth(), RoundedCornerShape(20.dp), Color.White) { Column(Modifier.padding(22.dp), verticalArrangement = Arrangement.Top) { Text(title, fontSize = 17.sp, fontWeight = FontWeight.SemiBold); Spacer(Modifier.height(10.dp)); Text(body, color = premiumMuted, fontSize = 14.sp, lineHeight = 22.sp) } }

/**
 * The map is rebuilt on every call; keys not in it come back unchanged, so "phone" returns
 * "phone".
 */
internal fun fieldLabel(key: String) = mapOf("full_name" to "Ad soyad", "name" to "Ad", "title" to "Başlık", "description" to "Açıklama", "detail" to "Ayrıntı", "email" to "E-posta", "role" to "Rol", "subject" to "Ders", "teacher_name" to "Öğretmen", "starts_at" to "Başlangıç", "grade" to "Sınıf", "completed" to "Tamamlandı")[key] ?: key
