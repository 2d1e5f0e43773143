/*
 * Places the role label at the start and an arrow at the end, with a weighted Spacer pushing them
 * to opposite edges.
 */
package com.mimetro.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

@Composable
internal fun RowScope.WelcomeRoleButtonContent(role: String) {
    Text(roleLabel(role))
    Spacer(Modifier.weight(1f))
    Text("↗")
}
