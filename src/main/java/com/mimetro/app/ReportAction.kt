/*
 * Implements () -> Unit by delegating to a lambda that calls model.report with the student.
 */
package com.mimetro.app

import org.json.JSONObject

internal class ReportAction(
    private val model: NativeModel,
    private val student: JSONObject
) : () -> Unit by {
    model.report(student)
}
