/*
 * Renders a heading, then one row per linked student, labelled from its "full_name" field, whose
 * click calls model.report with that student's object.
 */
package com.mimetro.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal class LinkedStudentsItem(
    private val students: List<JSONObject>,
    private val model: NativeModel,
    private val showLink: MutableState<Boolean>
) {

    @Composable
    operator fun invoke(scope: LazyItemScope) {
        EditorialKicker("Bağlı öğrenciler")
        students.forEach { student ->
            EditorialAction(
                text(student, "full_name"),
                ReportAction(model, student)
            )
        }
        // This row only sets the shared showLink flag to true; nothing in this class sets it back
        // to false.
        EditorialAction("Öğrenci hesabını bağla", { showLink.value = true })
    }
}
