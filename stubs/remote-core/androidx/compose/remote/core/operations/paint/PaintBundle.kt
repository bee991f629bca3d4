// Stand-in for RemoteCompose core (not served by any registry here): the settings of one paint change.
package androidx.compose.remote.core.operations.paint

/**
 * The paint settings a PaintData operation changes; null leaves a setting as it is. Floats may be
 * NaN-encoded variables.
 */
class PaintBundle(
    val color: Int? = null,
    val colorId: Int? = null,
    val alpha: Float? = null,
    /** 0 fill, 1 stroke. */
    val style: Int? = null,
    val strokeWidth: Float? = null,
    /** 0 butt, 1 round, 2 square. */
    val strokeCap: Int? = null,
    /** 0 miter, 1 round, 2 bevel. */
    val strokeJoin: Int? = null,
    /** 0 clear, 1 src, 2 dst, 3 src over, ... in the order of Porter-Duff then the separable modes. */
    val blendMode: Int? = null,
    /** A blend colour filter: its colour and blend mode. */
    val colorFilterColor: Int? = null,
    val colorFilterMode: Int? = null,
    /** A gradient that replaces the colour; [Gradient.NONE] clears it. */
    val shader: Gradient? = null,
    val textSize: Float? = null,
) {
    /** Linear (type 0) from (x0, y0) to (x1, y1), or radial (type 1) around (x0, y0) with radius x1. */
    class Gradient(
        val type: Int,
        val colors: IntArray,
        val stops: FloatArray?,
        val x0: Float,
        val y0: Float,
        val x1: Float,
        val y1: Float,
    ) {
        companion object {
            val NONE = Gradient(-1, IntArray(0), null, 0f, 0f, 0f, 0f)
        }
    }
}
