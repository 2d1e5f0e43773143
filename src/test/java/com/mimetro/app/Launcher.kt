/*
 * The README's start command: MainActivity under Robolectric, pointed at a running stub server by
 * the "mimetro.server" setting; it only does the host's part and prints the text on the screen.
 * Not a test: the default test run leaves it out, "-Dtest=Launcher" runs it.
 */
package com.mimetro.app

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class Launcher {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun start() {
        rule.waitForIdle()
        rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text)).fetchSemanticsNodes()
            .flatMap { it.config[SemanticsProperties.Text] }.forEach { println(it.text) }
    }
}
