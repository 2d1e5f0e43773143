/*
 * Composes one row of a lazy list from the JSON object at the given index: its full_name value
 * becomes the label of an EditorialAction, and a click callback is built from the model and that
 * object. The callback lives in the composer's remembered slots and is rebuilt only when the model
 * or item instance changes. When shouldExecute returns false, skipToGroupEnd keeps the previous
 * output instead.
 */
package com.mimetro.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import kotlin.jvm.internal.Lambda
import org.json.JSONObject

class ParentEditorialDashboardItems24(
    private val items: List<*>,
    private val model: NativeModel
) : Lambda<Unit>(4), (LazyItemScope, Int, Composer, Int) -> Unit {

    override fun invoke(scope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
        sourceInformation(composer, "C178@8826L22:LazyDsl.kt#428nma")
        var flags = changed
        // When the caller leaves bits 0x6 (scope) and 0x30 (index) unset, they are filled in here:
        // 4 or 32 for changed, 2 or 16 for unchanged.
        if ((changed and 0x6) == 0) flags = flags or if (composer.changed(scope)) 4 else 2
        if ((changed and 0x30) == 0) flags = flags or if (composer.changed(index)) 32 else 16

        // The body is skipped only when the masked flags equal 0x92. With changed 0 and nothing
        // changed, flags become 0x12, which masks to 0x12, so the row is still composed.
        if (composer.shouldExecute((flags and 0x93) != 0x92, flags and 0x1)) {
            if (isTraceInProgress()) traceEventStart(-632812321, flags, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)")

            // Every list element must be a JSONObject and index must be in range; otherwise this
            // lookup or cast throws.
            val item = items[index] as JSONObject
            composer.startReplaceGroup(-1550943357)
            sourceInformation(composer, "C*147@16878L17,147@16842L53:ParentEditorialDashboard.kt#66he6e")
            val title = text(item, "full_name")
            composer.startReplaceGroup(-1633490746)
            sourceInformation(composer, "CC(remember):ParentEditorialDashboard.kt#9igjgp")
            val invalid = composer.changedInstance(model) or composer.changedInstance(item)
            var remembered = composer.rememberedValue()
            if (invalid || remembered === Composer.Empty) {
                remembered = `ParentEditorialDashboardKt$ParentEditorialDashboard$4$1$1$30$1$1`(model, item)
                composer.updateRememberedValue(remembered)
            }
            val onClick = remembered as () -> Unit
            composer.endReplaceGroup()
            EditorialAction(title, onClick, composer, 0)
            composer.endReplaceGroup()
            if (isTraceInProgress()) traceEventEnd()
        } else composer.skipToGroupEnd()
    }
}
