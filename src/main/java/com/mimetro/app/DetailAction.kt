/*
 * Binds one row to a no-argument callback that hands it to model.detail.
 */
package com.mimetro.app

import org.json.JSONObject

internal class DetailAction(
    private val model: NativeModel,
    private val row: JSONObject
) : () -> Unit {
    override fun invoke() {
        model.detail(row)
    }
}
