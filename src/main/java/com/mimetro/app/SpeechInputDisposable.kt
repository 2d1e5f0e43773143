/*
 * Compose effect cleanup that cancels the held speech input on disposal.
 */
package com.mimetro.app

import androidx.compose.runtime.DisposableEffectResult

internal class SpeechInputDisposable(private val speechInput: FastSpeechInput) : DisposableEffectResult {
    override fun dispose() { speechInput.cancel() }
}
