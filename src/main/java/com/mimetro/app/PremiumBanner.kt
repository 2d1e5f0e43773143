/*
 * Draws a full-width banner with a left column beside a 210 dp tall illustration. The column holds
 * a two-line headline, a mint rounded surface and a 100 dp white circle whose content
 * CircleContent builds from ready and todays. Both halves take weight 1f, so each gets half the
 * row width left after the 18 dp padding.
 */
package com.mimetro.app

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

internal class PremiumBanner(
    private val ready: Boolean,
    private val todays: List<JSONObject>,
) {
    @Composable
    fun Content() {
        Row(Modifier.fillMaxWidth().padding(18.dp), verticalAlignment = Alignment.CenterVertically) {
            // spacedBy(12.dp) puts 12 dp between the headline, the mint surface and the circle.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // The embedded newline forces two lines, and a 29 sp lineHeight on 25 sp text
                // keeps them close together.
                Text(
                    "Bugün bir adım\ndaha ileri",
                    color = premiumNavy,
                    fontSize = 25.sp,
                    fontWeight = FontWeight.Bold,
                    lineHeight = 29.sp,
                )
                Surface(shape = RoundedCornerShape(20.dp), color = premiumMint) { }
                Surface(
                    modifier = Modifier.size(100.dp),
                    shape = CircleShape,
                    color = Color.White,
                ) {
                    // ready and todays are passed through unchanged; this class reads neither
                    // itself.
                    CircleContent(ready, todays)
                }
            }
            // A null contentDescription makes accessibility services skip the image, and
            // ContentScale.Fit scales it to fit the half-width, 210 dp box without cropping.
            Image(
                painter = painterResource(R.drawable.premium_learning),
                contentDescription = null,
                modifier = Modifier.weight(1f).height(210.dp),
                contentScale = ContentScale.Fit,
            )
        }
    }
}
