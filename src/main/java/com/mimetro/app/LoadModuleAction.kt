/*
 * Implements () -> Unit by delegating to a lambda that passes module.key to model.load.
 */
package com.mimetro.app

internal class LoadModuleAction(
    private val model: NativeModel,
    private val module: Module
) : () -> Unit by {
    model.load(module.key)
}
