/*
 * Cleanup for a lifecycle-bound model effect that removes the observer from the lifecycle, then
 * marks the model as not in the foreground.
 */
package com.mimetro.app

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

internal class LifecycleModelDisposable(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
    private val model: MerakliMobileModel,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycle.removeObserver(observer)
        model.setForeground(false)
    }
}
