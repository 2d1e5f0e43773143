/*
 * Composes one lazy list row by passing the JSON object at the given index to StudyEditorialRow,
 * together with an open callback built from the model and that object. The callback is remembered
 * across recompositions and rebuilt only when the model or item instance changes, so the row
 * receives the same function object between changes. When shouldExecute returns false,
 * skipToGroupEnd keeps the earlier output.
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

class ParentEditorialDashboardItems8(
    private val items: List<*>,
    private val model: NativeModel
) : Lambda<Unit>(4), (LazyItemScope, Int, Composer, Int) -> Unit {

    override fun invoke(scope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
        sourceInformation(composer, "C178@8826L22:LazyDsl.kt#428nma")
        var flags = changed
        if ((changed and 0x6) == 0) flags = flags or if (composer.changed(scope)) 4 else 2
        if ((changed and 0x30) == 0) flags = flags or if (composer.changed(index)) 32 else 16

        // Only masked flags equal to 0x92 skip the body. The flags 0x12 produced from changed 0
        // with no changes still compose it.
        if (composer.shouldExecute((flags and 0x93) != 0x92, flags and 0x1)) {
            if (isTraceInProgress()) traceEventStart(-632812321, flags, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)")

            // Elements must be JSONObject instances and index in range, or this throws.
            val item = items[index] as JSONObject
            composer.startReplaceGroup(-497111734)
            sourceInformation(composer, "C*116@12145L19,116@12123L41:ParentEditorialDashboard.kt#66he6e")
            composer.startReplaceGroup(-1633490746)
            sourceInformation(composer, "CC(remember):ParentEditorialDashboard.kt#9igjgp")
            // Both changedInstance calls run on every pass, so the remembered slot is read in a
            // fixed order.
            val invalid = composer.changedInstance(model) or composer.changedInstance(item)
            var remembered = composer.rememberedValue()
            if (invalid || remembered === Composer.Empty) {
                remembered = `ParentEditorialDashboardKt$ParentEditorialDashboard$4$1$1$18$1$1`(model, item)
                composer.updateRememberedValue(remembered)
            }
            val onOpen = remembered as () -> Unit
            composer.endReplaceGroup()
            StudyEditorialRow(item, onOpen, composer, 0)
            // This closes the outer group; the remember group was already closed before
            // StudyEditorialRow.
            composer.endReplaceGroup()
            if (isTraceInProgress()) traceEventEnd()
        } else composer.skipToGroupEnd()
    }
}
