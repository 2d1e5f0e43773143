/*
 * Wraps a row as a no-argument callback that opens its detail.
 */
package com.mimetro.app

import org.json.JSONObject

private class DetailRowAction(private val model: NativeModel, private val row: JSONObject) : () -> Unit {
    override fun invoke() = model.detail(row)
}
