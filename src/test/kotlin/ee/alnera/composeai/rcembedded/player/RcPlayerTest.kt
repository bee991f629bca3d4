package ee.alnera.composeai.rcembedded.player

import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.Modifier
import androidx.compose.foundation.layout.size
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.v2.runComposeUiTest
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import ee.alnera.composeai.rcembedded.player.example.exampleDocument
import org.jetbrains.skia.Bitmap
import org.jetbrains.skia.EncodedImageFormat
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import java.io.File

@OptIn(ExperimentalTestApi::class, ExperimentalComposeUiApi::class)
class RcPlayerTest {
    @Test
    fun examplePlaysThroughRcPlayer() {
        val scene = ImageComposeScene(400, 400, Density(1f)) { RcPlayer(exampleDocument()) }
        val image = scene.render()
        scene.close()
        System.getProperty("rc.png")?.let { File(it).writeBytes(image.encodeToData(EncodedImageFormat.PNG)!!.bytes) }
        val bitmap = Bitmap.makeFromImage(image)
        // red box at (16 + 10, 16 + 40 + 16 + 10)? printed for now
        for (y in 0 until 400 step 20) println((0 until 400 step 20).joinToString(" ") { Integer.toHexString(bitmap.getColor(it, y)) })
    }

    @Test
    fun clickCountsUp() = runComposeUiTest {
        setContent { RcPlayer(exampleDocument(), Modifier.size(400.dp)) }

        onNodeWithText("Clicks: 0").performClick()
        onNodeWithText("Clicks: 1").assertExists()
    }
}
