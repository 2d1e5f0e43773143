/*
 * Waits 1200 ms, then calls listeningIdle only if the panel flag is false and the screen is at
 * least STARTED.
 */
package com.mimetro.app

import androidx.compose.runtime.State
import androidx.lifecycle.Lifecycle
import kotlinx.coroutines.delay

internal suspend fun listeningIdleAfterDelay(
    screenLifecycle: Lifecycle,
    model: MerakliMobileModel,
    latestParentPanel: State<Boolean>,
) {
    delay(1200L)
    // Both values are read after the delay, so changes made while waiting decide the outcome.
    if (!latestParentPanel.value && screenLifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
        model.listeningIdle()
    }
}
