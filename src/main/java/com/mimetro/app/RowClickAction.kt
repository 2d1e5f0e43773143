/*
 * Row click handler: opens the row's homework when "homework_id" is non-blank, otherwise passes
 * the whole row to detail.
 */
package com.mimetro.app

import org.json.JSONObject

internal class RowClickAction(
    private val row: JSONObject,
    private val model: NativeModel,
) : () -> Unit {
    override fun invoke() {
        if (text(row, "homework_id").isNotBlank()) {
            model.openNotificationHomework(text(row, "homework_id"))
        } else {
            model.detail(row)
        }
    }
}
