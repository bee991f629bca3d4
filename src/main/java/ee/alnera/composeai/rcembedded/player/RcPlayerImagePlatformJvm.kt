package ee.alnera.composeai.rcembedded.player

import androidx.compose.remote.core.RemoteContext
import androidx.compose.remote.core.operations.BitmapData
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Paint

/**
 * Resolves a bitmap id to a decoded [ImageBitmap]. Returns the cached bitmap when present; otherwise
 * applies the [BitmapData] stored under the id, which decodes and caches it, then reads it back.
 */
fun resolveImage(remoteContext: RemoteContext, id: Int): ImageBitmap? {
    (remoteContext.mRemoteComposeState.getFromId(id) as? ImageBitmap)?.let { return it }
    // An id with nothing cached and no BitmapData stored yields null rather than an error.
    val bitmapData = remoteContext.mRemoteComposeState.getObject(id) as? BitmapData ?: return null
    // The second lookup relies on this call caching the decoded bitmap; if nothing is cached it
    // still returns null.
    bitmapData.apply(remoteContext)
    return remoteContext.mRemoteComposeState.getFromId(id) as? ImageBitmap
}

/**
 * JVM canvas image resolution: uses the same decode as [resolveImage]; [graph] is not needed here.
 */
fun resolveCanvasImage(
    graph: GraphContext?,
    remoteContext: RemoteContext,
    id: Int,
): ImageBitmap? = resolveImage(remoteContext, id)

/**
 * JVM offscreen target preparation: copies the bitmap stored under [bitmapId] into a fresh
 * [ImageBitmap] of the same size, fills it with [color] when [initialize] is set, and caches the
 * result under [bitmapId]. Returns null when the bitmap cannot be resolved or has an empty size.
 */
fun prepareOffscreenTarget(
    remoteContext: RemoteContext,
    bitmapId: Int,
    color: Int,
    initialize: Boolean,
): ImageBitmap? {
    val source = resolveImage(remoteContext, bitmapId) ?: return null
    val width = source.width
    val height = source.height
    // Empty sizes return null before any target bitmap is allocated.
    if (width <= 0 || height <= 0) return null
    val target = ImageBitmap(width, height)
    val targetCanvas = Canvas(target)
    // Copying first means that without initialize the target starts as a copy of the source.
    targetCanvas.drawImage(source, Offset.Zero, Paint())
    if (initialize) {
        // Src replaces pixels, alpha included, instead of blending over the copied source, so a
        // transparent color clears the target.
        val fill = Paint().apply { this.color = Color(color); blendMode = BlendMode.Src }
        targetCanvas.drawRect(Rect(0f, 0f, width.toFloat(), height.toFloat()), fill)
    }
    remoteContext.mRemoteComposeState.cacheData(bitmapId, target)
    return target
}
