/*
 * Adapts model.logout into a () -> Unit so it can serve directly as a click handler.
 */
package com.mimetro.app

internal class LogoutFunction(private val model: NativeModel) : () -> Unit {
    override fun invoke() {
        model.logout()
    }
}
