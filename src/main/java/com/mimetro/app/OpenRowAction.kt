/*
 * Row callback: on the conversations tab it opens a conversation, elsewhere the row's detail.
 */
package com.mimetro.app

import org.json.JSONObject

internal class OpenRowAction(
    private val state: NativeState,
    private val model: NativeModel,
    private val row: JSONObject,
) : () -> Unit {
    override fun invoke() {
        if (state.tab == "conversations") model.conversation(row) else model.detail(row)
    }
}
