// Stand-in for RemoteCompose core (not served by any registry here): where a scaled image lands.
package androidx.compose.remote.core.operations.utilities

/**
 * Computes the final destination rect of a source rect drawn into a destination rect, centred, by
 * scale type: 0 none, 1 inside, 2 fill width, 3 fill height, 4 fit, 5 crop, 6 fill bounds, 7 fixed
 * scale (the scale factor).
 */
class ImageScaling {
    var mFinalDstLeft = 0f
    var mFinalDstTop = 0f
    var mFinalDstRight = 0f
    var mFinalDstBottom = 0f

    fun setup(
        srcLeft: Float,
        srcTop: Float,
        srcRight: Float,
        srcBottom: Float,
        dstLeft: Float,
        dstTop: Float,
        dstRight: Float,
        dstBottom: Float,
        type: Int,
        scaleFactor: Float,
    ) {
        val sw = srcRight - srcLeft
        val sh = srcBottom - srcTop
        val dw = dstRight - dstLeft
        val dh = dstBottom - dstTop
        val fit = minOf(dw / sw, dh / sh)
        var sx = when (type) {
            1 -> minOf(1f, fit)
            2 -> dw / sw
            3 -> dh / sh
            4 -> fit
            5 -> maxOf(dw / sw, dh / sh)
            6 -> dw / sw
            7 -> scaleFactor
            else -> 1f
        }
        val sy = if (type == 6) dh / sh else sx
        val w = sw * sx
        val h = sh * sy
        mFinalDstLeft = dstLeft + (dw - w) / 2f
        mFinalDstTop = dstTop + (dh - h) / 2f
        mFinalDstRight = mFinalDstLeft + w
        mFinalDstBottom = mFinalDstTop + h
    }
}
