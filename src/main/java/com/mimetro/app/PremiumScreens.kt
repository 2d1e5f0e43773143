/*
 * The welcome and sign-in screens and the small form pieces they share with registration: the role
 * names, a picker that opens a menu of options, and the error and message lines of NativeState.
 */
package com.mimetro.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Unknown roles come back unchanged.
 */
internal fun roleLabel(role: String) = when (role) {
    "ogrenci" -> "Öğrenci"
    "veli" -> "Veli"
    "ogretmen" -> "Öğretmen"
    "demo" -> "Giriş yapmadan incele"
    else -> role
}

/**
 * Shows the label of the selected key, or "Seç" when none is selected; a tap opens the options.
 */
@Composable
internal fun Picker(label: String, selected: String, options: List<Pair<String, String>>, onChange: (String) -> Unit) {
    // Held with remember rather than rememberSaveable, so the menu comes back closed after the
    // activity is recreated.
    val open = remember { mutableStateOf(false) }
    Column {
        Text(label, color = Ink, fontWeight = FontWeight.SemiBold)
        Box {
            // The button shows the text paired with the selected key. When the key matches no
            // option, for example an empty selection, it shows "Seç", which the dashboard test
            // taps to open the student list.
            OutlinedButton(onClick = { open.value = true }, modifier = Modifier.fillMaxWidth()) { Text(options.firstOrNull { it.first == selected }?.second ?: "Seç") }
            DropdownMenu(expanded = open.value, onDismissRequest = { open.value = false }) {
                // The menu is closed before onChange runs, so a caller that recomposes on the new
                // value already sees it shut.
                options.forEach { (key, text) -> DropdownMenuItem(text = { Text(text) }, onClick = { open.value = false; onChange(key) }) }
            }
        }
    }
}

/**
 * Both lines can show at once, error first; each appears only when its NativeState field is not
 * null.
 */
@Composable
internal fun StatusMessages(state: NativeState) {
    state.error?.let { Text(it, color = Color(0xFFB3261E)) }
    state.message?.let { Text(it, color = Color(0xFF168C75)) }
}

/**
 * The welcome screen scrolls inside the safe drawing area, so its art and buttons stay reachable
 * on short screens. Each of the three role buttons goes through selectRole, and the demo button
 * through selectDemo, with the same select callback.
 */
@Composable
internal fun PremiumWelcome(select: (String) -> Unit) {
    Column(Modifier.fillMaxSize().background(Paper).safeDrawingPadding().verticalScroll(rememberScrollState()).padding(24.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
        Brand()
        BookArt(Modifier.fillMaxWidth().height(200.dp))
        Text("Merakını derse dönüştür.", fontSize = 32.sp, fontWeight = FontWeight.Bold, color = Ink)
        Text("Nasıl devam etmek istersin?", color = Orange)
        // The role keys here are the ones roleLabel turns into button texts; a key added here
        // without a roleLabel case would show the raw key.
        listOf("ogrenci", "veli", "ogretmen").forEach { role ->
            Button(onClick = { selectRole(select, role) }, modifier = Modifier.fillMaxWidth().height(54.dp), colors = ButtonDefaults.buttonColors(containerColor = Ink)) { WelcomeRoleButtonContent(role) }
        }
        OutlinedButton(onClick = { selectDemo(select) }, modifier = Modifier.fillMaxWidth()) { Text(roleLabel("demo")) }
    }
}

/**
 * Sign-in for one role. Email and password stay local until submit, and the parent only supplies
 * busy, the error text and the callbacks for back, forgotten password and submit.
 */
@Composable
internal fun PremiumLogin(role: String, busy: Boolean, error: String?, back: () -> Unit, onForgot: () -> Unit, submit: (String, String) -> Unit) {
    // The email is kept with rememberSaveable so it survives activity recreation. The password
    // uses plain remember and is not restored then.
    val email = rememberSaveable { newTextState() }
    val password = remember { newTextState() }
    // Whether the password is shown in clear text; the trailing LoginVisibilityButton flips it.
    val visible = remember { mutableStateOf(false) }
    Column(Modifier.fillMaxWidth().background(Paper).padding(24.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
        Brand()
        // Back is disabled while a request is in flight, so the screen cannot be left mid-submit.
        TextButton(back, enabled = !busy) { Text("← Geri") }
        Text("Tekrar hoş geldin.", fontSize = 32.sp, fontWeight = FontWeight.Bold, color = Ink)
        Text("${roleLabel(role)} girişi", color = Orange)
        OutlinedTextField(textValue(email), { emailChanged(email, it) }, Modifier.fillMaxWidth(), label = { Text("E-posta") }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email), singleLine = true)
        // With the visible flag off, PasswordVisualTransformation masks each character; the stored
        // text is unchanged either way.
        OutlinedTextField(textValue(password), { passwordChanged(password, it) }, Modifier.fillMaxWidth(), label = { Text("Şifre") }, visualTransformation = if (flagValue(visible)) VisualTransformation.None else PasswordVisualTransformation(), trailingIcon = { LoginVisibilityButton(visible) }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password), singleLine = true)
        error?.let { Text(it, color = Color(0xFFB3261E)) }
        // The button is enabled only when not busy, the email is not blank and the password is not
        // empty. A password of spaces therefore counts, but an email of spaces does not.
        Button(onClick = { submitAndClear(submit, email, password) }, enabled = !busy && textValue(email).isNotBlank() && textValue(password).isNotEmpty(), modifier = Modifier.fillMaxWidth().height(54.dp), colors = ButtonDefaults.buttonColors(containerColor = Orange)) { LoginSubmitContent(busy) }
    }
}
