/*
 * Draws a full-width header row as a lazy-list item, with a fixed-size logo at the start and a
 * text button at the far end that asks the model to load "notifications". The button is disabled
 * while state.busy is true, so no new load can be started from this header until the state reports
 * it is no longer busy.
 */
package com.mimetro.app

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

internal class BrandHeaderContent(private val model: NativeModel, private val state: NativeState) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        Row(
                Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically
        ) {
            Image(
                    painter = painterResource(R.drawable.brand_logo),
                    contentDescription = "MimeTro",
                    modifier = Modifier.width(188.dp).height(54.dp)
            )
            // The weighted spacer takes all the width left over after the 188dp logo, which pushes
            // the button to the row's end edge.
            Spacer(Modifier.weight(1f))
            // Keyed on model, so one lambda instance is reused across recompositions and is
            // replaced only when a different model is passed in.
            val onClick = remember(model) { { model.load("notifications") } }
            TextButton(
                    onClick = onClick,
                    enabled = !state.busy,
                    content = notificationsButtonLabel
            )
        }
    }
}
