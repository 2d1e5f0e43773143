/*
 * Shows one row's title, message and created_at as three texts, shrinking from the default size to
 * 13 and then 11 sp.
 */
package com.mimetro.app

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import org.json.JSONObject

internal class PremiumCardContent(private val row: JSONObject) {
    /**
     * The ColumnScope receiver means callers invoke it inside a Column, which stacks the three
     * texts vertically.
     */
    @Composable
    fun ColumnScope.Content() {
        Text(text(row, "title"), fontWeight = FontWeight.Bold)
        Text(text(row, "message"), color = premiumMuted, fontSize = 13.sp)
        Text(text(row, "created_at"), color = premiumMuted, fontSize = 11.sp)
    }
}
