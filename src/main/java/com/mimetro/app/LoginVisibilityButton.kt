/*
 * Each tap flips the shared Boolean state, and the label is read from that same state so it always
 * matches the current value.
 */
package com.mimetro.app

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.sp

@Composable
internal fun LoginVisibilityButton(visible: MutableState<Boolean>) = TextButton(onClick = { setFlag(visible,!flagValue(visible)) }) { Text(if (flagValue(visible)) "Gizle" else "Göster", fontSize = 11.sp) }
