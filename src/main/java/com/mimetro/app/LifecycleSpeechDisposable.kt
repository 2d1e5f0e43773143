/*
 * Cleanup for a lifecycle-bound speech effect that removes the observer from the lifecycle, then
 * cancels speech input.
 */
package com.mimetro.app

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

internal class LifecycleSpeechDisposable(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
    private val speechInput: FastSpeechInput,
) : DisposableEffectResult {
    override fun dispose() {
        // Unregistering first means later lifecycle events no longer reach this observer.
        lifecycle.removeObserver(observer)
        speechInput.cancel()
    }
}
