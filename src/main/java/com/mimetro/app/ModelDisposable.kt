/*
 * Compose effect cleanup that calls releaseAccount on the model on disposal.
 */
package com.mimetro.app

import androidx.compose.runtime.DisposableEffectResult

internal class ModelDisposable(private val model: MerakliMobileModel) : DisposableEffectResult {
    override fun dispose() { model.releaseAccount() }
}
