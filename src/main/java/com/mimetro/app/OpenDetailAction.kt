/*
 * A function object that passes its stored row to model.detail on every call.
 */
package com.mimetro.app

import org.json.JSONObject

private class OpenDetailAction(
    private val model: NativeModel,
    private val row: JSONObject,
) : () -> Unit {
    override fun invoke() {
        model.detail(row)
    }
}
