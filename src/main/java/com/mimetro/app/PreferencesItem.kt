/*
 * Renders a preferences section whose rows either report on the selected object or ask the model
 * to load a screen by key.
 */
package com.mimetro.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import org.json.JSONObject

internal class PreferencesItem(
    private val student: JSONObject?,
    private val model: NativeModel,
    private val selected: JSONObject
) {

    @Composable
    operator fun invoke(scope: LazyItemScope) {
        EditorialKicker("Tercihler")
        NotificationSettingsAction()
        // This row is shown only when student is non-null, but its click passes selected, not
        // student, to model.report.
        if (student != null) EditorialAction("Çalışma düzeni ve cihazlar", ReportAction(model, selected))
        EditorialAction("Üyelik ve paketler", { model.load("subscriptions") })
        EditorialAction("Mesajlar", { model.load("conversations") })
        EditorialAction("Tüm bölümler", { model.load("explore") })
    }
}
