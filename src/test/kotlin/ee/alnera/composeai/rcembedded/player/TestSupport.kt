package ee.alnera.composeai.rcembedded.player

import androidx.compose.remote.core.CoreDocument
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.unit.Density
import org.jetbrains.skia.Bitmap
import org.jetbrains.skia.EncodedImageFormat
import java.io.File

/**
 * Plays [document] through [RcPlayer] in a [width] x [height] scene at density 1 and returns the
 * rendered pixels. With -Drc.png.dir=DIR the frame is also written to DIR/[name].png.
 */
@OptIn(ExperimentalComposeUiApi::class)
fun renderDocument(document: CoreDocument, width: Int = 200, height: Int = 200, name: String = "frame"): Bitmap {
    val scene = ImageComposeScene(width, height, Density(1f)) { RcPlayer(document) }
    try {
        val image = scene.render()
        System.getProperty("rc.png.dir")?.let {
            File(it, "$name.png").writeBytes(image.encodeToData(EncodedImageFormat.PNG)!!.bytes)
        }
        return Bitmap.makeFromImage(image)
    } finally {
        scene.close()
    }
}

/** The pixel at ([x], [y]) as 0xAARRGGBB. */
fun Bitmap.argb(x: Int, y: Int): Int = getColor(x, y)
