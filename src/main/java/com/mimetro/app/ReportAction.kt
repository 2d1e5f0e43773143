/*
 * Implements () -> Unit by delegating to a lambda that calls model.report with s.
 */
package com.mimetro.app

import org.json.JSONObject

internal class ReportAction(
    private val model: NativeModel,
    private val s: JSONObject
) : () -> Unit by {
    model.report(s)
}
