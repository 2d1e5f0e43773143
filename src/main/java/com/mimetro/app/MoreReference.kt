/*
 * Wraps model.more() as a no-argument function so it can serve directly as an onClick handler.
 */
package com.mimetro.app

internal class MoreReference(private val model: NativeModel) : () -> Unit {
    override fun invoke() {
        model.more()
    }
}
