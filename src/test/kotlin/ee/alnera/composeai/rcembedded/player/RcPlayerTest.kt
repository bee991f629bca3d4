/*
 * Checks RcPlayer against exampleDocument in two ways. One test renders a 400 x 400 frame at
 * density 1 and probes pixel colours. The other runs a Compose UI test and clicks the counter text
 * twice.
 */
package ee.alnera.composeai.rcembedded.player

import androidx.compose.foundation.layout.size
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.v2.runComposeUiTest
import androidx.compose.ui.unit.dp
import ee.alnera.composeai.rcembedded.player.example.exampleDocument
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

@OptIn(ExperimentalTestApi::class)
class RcPlayerTest {
    @Test
    fun examplePlaysItsLayoutAndCanvas() {
        val frame = renderDocument(exampleDocument(), 400, 400, "example")
        assertEquals(0xFFE53935.toInt(), frame.argb(70, 100)) // the red box of the row
        assertEquals(0xFF43A047.toInt(), frame.argb(210, 98)) // the green box inside the blue one
        assertEquals(0xFFE53935.toInt(), frame.argb(76, 280)) // the canvas circle
    }

    @Test
    fun clickCountsUp() = runComposeUiTest {
        setContent { RcPlayer(exampleDocument(), Modifier.size(400.dp)) }
        // Each click has to update the shown text, looked up by its exact string, before the next
        // lookup can succeed.
        onNodeWithText("Clicks: 0").performClick()
        onNodeWithText("Clicks: 1").performClick()
        onNodeWithText("Clicks: 2").assertExists()
    }
}
