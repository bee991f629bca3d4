package ee.alnera.composeai.rcembedded.player

import androidx.compose.remote.core.CoreDocument
import androidx.compose.remote.core.PaintContext
import androidx.compose.remote.core.RemoteContext
import androidx.compose.remote.core.operations.BitmapData
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.ui.graphics.toComposeImageBitmap
import org.jetbrains.skia.Image

/**
 * The player's [RemoteContext] for [document]. Reads go through a snapshot state that every override
 * bumps, so composition and drawing that read a remote value follow its changes.
 */
class GraphContext(val document: CoreDocument) : RemoteContext() {
    private val version = mutableIntStateOf(0)

    init {
        document.initializeContext(this)
    }

    /** Tells the readers that values changed. */
    fun invalidate() {
        version.intValue++
    }

    override fun onValueChanged(id: Int) = invalidate()

    override fun getFloat(id: Int): Float = version.intValue.let { super.getFloat(id) }

    override fun getInteger(id: Int): Int = version.intValue.let { super.getInteger(id) }

    override fun getColor(id: Int): Int = version.intValue.let { super.getColor(id) }

    override fun getObject(id: Int): Any? = version.intValue.let { super.getObject(id) }

    /** Decodes the bitmap's bytes with skia and caches the image under its id. */
    override fun loadBitmap(data: BitmapData) {
        val image = runCatching { Image.makeFromEncoded(data.mBitmap).toComposeImageBitmap() }.getOrNull() ?: return
        mRemoteComposeState.cacheData(data.mImageId, image)
    }
}

/** The paint context that PaintOperation.paint runs with. */
class GraphPaintContext(remoteContext: RemoteContext) : PaintContext(remoteContext)
