/*
 * Composes the confirm button of the link prompt. Its click callback first sets showLink to false
 * and then passes the current code text to model.link. The callback is remembered and rebuilt only
 * when the model instance changes. The button is enabled only while the entered code has non-blank
 * text and the state is not busy, and its label comes from a shared singleton content lambda.
 */
package com.mimetro.app

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

/**
 * Link confirmation button: hides the link prompt and links with the entered code.
 */
internal class ParentEditorialDashboardContent6(
    private val model: NativeModel,
    private val state: NativeState,
    private val showLink: MutableState<Boolean>,
    private val code: MutableState<String>,
) : (Composer, Int) -> Unit {
    override fun invoke(composer: Composer, changed: Int) {
        sourceInformation(composer, "C164@18804L33,164@18785L107:ParentEditorialDashboard.kt#66he6e")
        // A changed value with low bits equal to 2 means nothing changed, so the earlier output is
        // kept when the composer is skipping.
        if ((changed and 0x3) == 0x2 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(-1495838034, changed, -0x1, "com.mimetro.app.ParentEditorialDashboard.<anonymous> (ParentEditorialDashboard.kt:164)")
        }
        composer.startReplaceGroup(-1746271574)
        sourceInformation(composer, "CC(remember):ParentEditorialDashboard.kt#9igjgp")
        val modelChanged = composer.changedInstance(model)
        var remembered = composer.rememberedValue()
        if (modelChanged || remembered === Composer.Empty) {
            // code.value is read when the button is clicked, not when the callback is built, so
            // the text present at click time is linked even though the callback may be reused. The
            // prompt is hidden before linking starts.
            val created: () -> Unit = {
                showLink.value = false
                model.link(code.value)
            }
            remembered = created
            composer.updateRememberedValue(remembered)
        }
        val onLink = remembered as () -> Unit
        composer.endReplaceGroup()
        // For example, a code of "  " or a busy state passes false as enabled, so the button
        // cannot be clicked.
        TextButton(
            onLink,
            null,
            code.value.isNotBlank() && !state.busy,
            null,
            null,
            null,
            null,
            null,
            null,
            `ComposableSingletons$ParentEditorialDashboardKt`.`lambda$509392747`,
            composer,
            805306368,
            506
        )
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
