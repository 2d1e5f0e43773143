/*
 * Renders a text button that sets the passed flag to false when tapped.
 */
package com.mimetro.app

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
private fun ClearButton(clear: MutableState<Boolean>) { TextButton(onClick = { clear.value = false }, content = clearButtonLabel) }
