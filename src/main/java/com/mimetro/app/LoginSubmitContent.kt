/*
 * While busy, the login button shows a small white spinner instead of its text; as a RowScope
 * extension it can only be called inside a row-scoped lambda such as a Button's content.
 */
package com.mimetro.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
internal fun RowScope.LoginSubmitContent(busy: Boolean) = if (busy) CircularProgressIndicator(Modifier.size(22.dp), color = Color.White, strokeWidth = 2.dp) else Text("Giriş yap   ↗")
