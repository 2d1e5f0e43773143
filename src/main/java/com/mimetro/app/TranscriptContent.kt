/*
 * Renders the conversation as a scrolling list. Each stored turn becomes a rounded bubble, with an
 * optional in-progress item and an optional speaking item after the turns. One list state is
 * shared by the list and by the effect that calls autoScroll.
 */
package com.mimetro.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

@Composable
internal fun TranscriptContent(state: MerakliMobileState) {
    val listState = rememberLazyListState()
    // A change in any key cancels a running autoScroll call and starts a new one; an edit that
    // leaves the turn count unchanged does not by itself restart it.
    LaunchedEffect(state.turns.size, state.partial, state.busy) {
        autoScroll(listState)
    }
    LazyColumn(
        modifier = Modifier.fillMaxSize().testTag("transcript"),
        state = listState,
        contentPadding = PaddingValues(vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        items(state.turns) { turn ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = if (turn.role == "user") Arrangement.End else Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                Surface(
                    modifier = Modifier.widthIn(max = 560.dp),
                    shape = RoundedCornerShape(20.dp),
                    color = if (turn.role == "user") Color(0xFF443475) else Color(0xFF242450)
                ) { TurnBubbleContent(turn) }
            }
        }

        // The item appears while busy even before partial text arrives, and also when text remains
        // after busy is false.
        if (state.busy || state.partial.isNotBlank()) {
            item {
                PartialTurnContent(state)
            }
        }
        if (state.speaking) {
            item {
                speakingItemContent()
            }
        }
    }
}
