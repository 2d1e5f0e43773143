/*
 * Polls the monitor only while the owner is at least STARTED, driving the loop from an active flag
 * derived from model.state. distinctUntilChanged keeps equal flags from restarting the loop.
 * collectLatest cancels a running loop when the flag flips.
 */
package com.mimetro.app

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

internal suspend fun LifecycleOwner.ParentMonitorPanelRepeatOnLifecycle(
    model: NativeModel,
    studentId: String,
) = lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
    model.state.map { st ->
        val policyBlocked = st.selected?.let { sel ->
            sel.optJSONObject("policy")?.let { p ->
                !p.optBoolean("device_monitor_enabled") || p.optBoolean("emergency_stop")
            }
        } == true
        // Polling is inactive while loading, on a monitor error, or when the selected policy
        // disables monitoring or sets emergency_stop. No selection or no policy counts as not
        // blocked.
        !(st.loading || st.monitorError != null || policyBlocked)
    }.distinctUntilChanged().collectLatest { active ->
        if (!active) return@collectLatest
        // Refreshes every two seconds while active; the app list every fifth tick.
        generateSequence(1L) { it + 1L }.forEach { index ->
            delay(2_000)
            model.refreshOnly()
            // Because index starts at 1, apps refresh at 10 s, 20 s and so on.
            if (index % 5L == 0L) model.refreshAppsIfEnabled(studentId, null)
        }
    }
}
