/*
 * Gates MerakliMobileScreen behind a paid-access check. An effect keyed on the account and a retry
 * counter fetches "/billing/access" on the IO dispatcher and keeps the JSON and a failure flag in
 * remembered state. While the response says allowed, it re-polls every 15 seconds. A denial or a
 * thrown error stops polling until retry bumps the counter. Rendering reads the same state and
 * shows either the Merakli screen or a status column with actions.
 */
package com.mimetro.app

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.util.concurrent.CancellationException

@Composable
fun PaidMerakliScreen(account: Account, leave: () -> Unit) {
    val context = LocalContext.current
    // Keyed on account.id, so switching accounts drops the old access result, failure flag and
    // retry count.
    val access = remember(account.id) { mutableStateOf<JSONObject?>(null) }
    val failed = remember(account.id) { mutableStateOf(false) }
    val retry = remember(account.id) { mutableIntStateOf(0) }

    // Bumping retry.intValue cancels the running loop and starts a new one. The old access value
    // stays shown until the new run's first request ends.
    LaunchedEffect(account.id, retry.intValue) {
        val api = NativeApi(SessionStore(context.applicationContext))
        // Keep re-checking access every 15 seconds while it stays allowed.
        while (true) {
            try {
                access.value = withContext(Dispatchers.IO) {
                    api.request("/billing/access")
                }
                failed.value = false
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                access.value = null
                failed.value = true
            }
            // A missing "allowed" field counts as denied, so a denied account is checked only once
            // per retry.
            if (failed.value || access.value?.optBoolean("allowed") != true) break
            delay(15_000)
        }
    }

    // Polling can turn access to denied mid-session, which swaps the Merakli screen for this gate.
    if (access.value?.optBoolean("allowed") == true) {
        MerakliMobileScreen(account, leave)
        return
    }

    val expired = access.value?.optBoolean("expired") == true

    Column(
        modifier = Modifier.fillMaxSize().safeDrawingPadding().padding(30.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Brand()
        Text(
            when {
                failed.value -> "Paket durumu doğrulanamadı"
                expired -> "Paketinin süresi doldu"
                access.value == null -> "Paket erişimi kontrol ediliyor…"
                else -> "Meraklı için ücretli paket gerekli"
            },
            style = MaterialTheme.typography.headlineSmall,
        )
        access.value?.let {
            Text(if (expired) "Derslere devam etmek için paketini yenile." else "Derslere başlamak için sınıfına uygun paketi seç.")
            Button(onClick = {
                val path = access.value?.optString("packages_url")
                    ?.takeIf { it.startsWith("/paketler") } ?: "/paketler"
                context.startActivity(
                    Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example$path")),
                )
            }) {
                Text(if (expired) "Paketi yenile" else "Paketleri incele")
            }
        }
        // Hidden while a first check is still pending, when there is neither a response nor a
        // failure.
        if (failed.value || access.value != null) {
            OutlinedButton(onClick = { retry.intValue++ }) { Text("Yeniden dene") }
        }
        TextButton(onClick = leave) { Text("Çıkış yap") }
    }
}
