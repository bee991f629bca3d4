/*
 * Plain data classes that the readers fill with fields copied from core operations, so the
 * player's drawing and layout code reads named values. Most pair a raw field with its out
 * counterpart: fields with Out or out in their names come from the operation's out fields.
 * DrawBase6Data instead keeps its out values in v1 to v6 and its raw ones in value1 to value6.
 */
package ee.alnera.composeai.rcembedded.player

/** The plain values of the operations that the player reads; built by the readers in RcPlayerReaders.kt. */

data class DrawBase6Data(
    val v1: Float, val v2: Float, val v3: Float, val v4: Float, val v5: Float, val v6: Float,
    val value1: Float, val value2: Float, val value3: Float,
    val value4: Float, val value5: Float, val value6: Float,
)

/**
 * type stays a Byte, as the operation's mType is read without conversion.
 */
data class ConditionalOperationsData(val type: Byte, val varAOut: Float, val varBOut: Float)

data class LoopOperationData(
    val indexVariableId: Int,
    val fromOut: Float,
    val stepOut: Float,
    val untilOut: Float,
)

data class ClipPathData(val id: Int, val regionOp: Int)

data class DrawPathData(val id: Int, val start: Float, val end: Float)

/**
 * left to bottom are the op's raw mX1 to mY2; the output fields are its mOut counterparts.
 */
data class DrawBitmapData(
    val id: Int,
    val left: Float, val top: Float, val right: Float, val bottom: Float,
    val outputLeft: Float, val outputTop: Float, val outputRight: Float, val outputBottom: Float,
)

/**
 * Integer rectangles copied as they stand, with no out values.
 */
data class DrawBitmapIntData(
    val imageId: Int,
    val srcLeft: Int, val srcTop: Int, val srcRight: Int, val srcBottom: Int,
    val dstLeft: Int, val dstTop: Int, val dstRight: Int, val dstBottom: Int,
)

/**
 * Each raw rectangle is followed by its out copy; scaleType is the op's int code.
 */
data class DrawBitmapScaledData(
    val imageId: Int,
    val srcLeft: Float, val srcTop: Float, val srcRight: Float, val srcBottom: Float,
    val outSrcLeft: Float, val outSrcTop: Float, val outSrcRight: Float, val outSrcBottom: Float,
    val dstLeft: Float, val dstTop: Float, val dstRight: Float, val dstBottom: Float,
    val outDstLeft: Float, val outDstTop: Float, val outDstRight: Float, val outDstBottom: Float,
    val scaleFactor: Float,
    val outScaleFactor: Float,
    val scaleType: Int,
)

data class DrawBitmapFontTextData(
    val textId: Int,
    val fontId: Int,
    val start: Int,
    val end: Int,
    val x: Float,
    val y: Float,
    val glyphSpacing: Float,
)

/**
 * The same as DrawBitmapFontTextData plus the out pan pair read by the anchored reader.
 */
data class DrawBitmapTextAnchoredData(
    val textId: Int,
    val fontId: Int,
    val start: Int,
    val end: Int,
    val x: Float,
    val y: Float,
    val panX: Float,
    val panY: Float,
    val glyphSpacing: Float,
)

data class DrawBitmapFontTextOnPathData(
    val textId: Int,
    val fontId: Int,
    val pathId: Int,
    val start: Int,
    val end: Int,
    val yAdj: Float,
    val glyphSpacing: Float,
)

data class HostNamedActionData(val textId: Int, val type: Int, val valueId: Int)

/**
 * useColorId is true exactly when colorId is not -1; rId to aId are copied in either case.
 */
data class BackgroundModifierData(
    val useColorId: Boolean,
    val colorId: Int,
    val rId: Float, val gId: Float, val bId: Float, val aId: Float,
    val shapeType: Int,
)

data class BorderModifierData(
    val borderWidth: Float,
    val roundedCorner: Float,
    val useColorId: Boolean,
    val colorId: Int,
    val r: Float, val g: Float, val b: Float, val a: Float,
    val shapeType: Int,
)

data class MarqueeModifierData(
    val iterations: Int,
    val animationMode: Int,
    val repeatDelayMillis: Float,
    val initialDelayMillis: Float,
    val spacing: Float,
    val velocity: Float,
)
