/*
 * Composes one lazy list row whose content depends on the tab stored in state. On the
 * subscriptions tab it shows an InfoCard with the student, package, status and end date. On the
 * packages tab it shows a PackagePriceCard with a buy callback and the yearly flag. On any other
 * tab it shows an EditorialAction titled by rowTitle. Each callback is remembered and rebuilt only
 * when one of the instances it captures changes.
 */
package com.mimetro.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import kotlin.jvm.internal.Lambda
import org.json.JSONObject

/**
 * Lazy list item for the subscriptions and packages tabs and for the remaining editorial rows.
 */
class ParentEditorialDashboardItems28(
    private val items: List<*>,
    private val state: NativeState,
    private val model: NativeModel,
    private val yearlyPackages: MutableState<Boolean>
) : Lambda<Unit>(4), (LazyItemScope, Int, Composer, Int) -> Unit {

    override fun invoke(scope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
        sourceInformation(composer, "C178@8826L22:LazyDsl.kt#428nma")
        var flags = changed
        // Bits 0x6 describe the scope and 0x30 the index. They are computed here only when the
        // caller did not already supply them.
        if ((changed and 0x6) == 0) {
            flags = flags or if (composer.changed(scope)) 0x4 else 0x2
        }
        if ((changed and 0x30) == 0) {
            flags = flags or if (composer.changed(index)) 0x20 else 0x10
        }
        // Skipping needs the masked flags to equal 0x92. If changed is 0 and neither argument
        // changed, flags are 0x12, so the row is composed anyway.
        if (composer.shouldExecute((flags and 0x93) != 0x92, flags and 0x1)) {
            if (isTraceInProgress()) {
                traceEventStart(-632812321, flags, -0x1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)")
            }
            val item = items[index] as JSONObject
            composer.startReplaceGroup(1187324480)
            sourceInformation(composer, "C:ParentEditorialDashboard.kt#66he6e")

            // Each branch opens a replace group with its own key. When the tab switches, that
            // slot's content and remembered callback are replaced rather than reused from another
            // branch.
            if (state.tab == "subscriptions") {
                composer.startReplaceGroup(1562322134)
                sourceInformation(composer, "155@17963L166")
                val name = text(item, "student_name") + " · " + text(item, "package_name")
                // optBoolean yields false when "active" is missing. For example, active true with
                // a blank ends_at gives the body "Aktif\nBitiş: —".
                val statusLabel = if (item.optBoolean("active")) "Aktif" else "Etkin değil"
                InfoCard(
                    name,
                    statusLabel + "\nBitiş: " + text(item, "ends_at").ifBlank { "—" },
                    composer,
                    0x0,
                )
                composer.endReplaceGroup()
            } else if (state.tab == "packages") {
                composer.startReplaceGroup(1562328967)
                sourceInformation(composer, "156@18216L19,156@18180L55")
                // Reading the MutableState here ties this row to it, so toggling the yearly flag
                // recomposes the row. The flag is not a remember key, so onBuy is not rebuilt by
                // that toggle.
                val isYearly = yearlyPackages.value
                composer.startReplaceGroup(-1633490746)
                sourceInformation(composer, "CC(remember):ParentEditorialDashboard.kt#9igjgp")

                // The non-short-circuit or makes every changedInstance call run on each pass, so
                // the slot reads stay in the same order.
                val invalid = composer.changedInstance(model) or composer.changedInstance(item)
                var remembered = composer.rememberedValue()
                if (invalid || remembered === Composer.Empty) {
                    remembered = `ParentEditorialDashboardKt$ParentEditorialDashboard$4$1$1$36$2$1`(model, item)
                    composer.updateRememberedValue(remembered)
                }
                val onBuy = remembered as () -> Unit

                composer.endReplaceGroup()
                PackagePriceCard(
                    item,
                    isYearly,
                    onBuy,
                    composer,
                    0x0,
                )
                composer.endReplaceGroup()
            } else {
                composer.startReplaceGroup(1562331611)
                sourceInformation(composer, "157@18291L77,157@18261L107")
                val title = rowTitle(item)
                composer.startReplaceGroup(-1746271574)
                sourceInformation(composer, "CC(remember):ParentEditorialDashboard.kt#9igjgp")

                // This callback also captures state, so state joins model and item as the
                // instances that force a rebuild.
                val invalid = composer.changedInstance(state) or composer.changedInstance(model) or
                    composer.changedInstance(item)
                var remembered = composer.rememberedValue()
                if (invalid || remembered === Composer.Empty) {
                    remembered = `ParentEditorialDashboardKt$ParentEditorialDashboard$4$1$1$36$3$1`(state, model, item)
                    composer.updateRememberedValue(remembered)
                }
                val onAction = remembered as () -> Unit

                composer.endReplaceGroup()
                EditorialAction(
                    title,
                    onAction,
                    composer,
                    0x0,
                )
                composer.endReplaceGroup()
            }

            // This closes the group opened before the tab check, which keeps start and end calls
            // balanced whichever branch ran.
            composer.endReplaceGroup()
            if (isTraceInProgress()) traceEventEnd()
        } else {
            composer.skipToGroupEnd()
        }
    }
}
