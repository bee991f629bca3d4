// Stand-in for RemoteCompose core (not served by any registry here): the operations that define
// values (constants, expressions, functions, colours, paths, bitmaps, fonts) and the value readers.
package androidx.compose.remote.core.operations

import androidx.compose.remote.core.Operation
import androidx.compose.remote.core.PaintContext
import androidx.compose.remote.core.PaintOperation
import androidx.compose.remote.core.RemoteContext
import androidx.compose.remote.core.VariableSupport
import androidx.compose.remote.core.operations.layout.Container
import androidx.compose.remote.core.operations.paint.PaintBundle
import androidx.compose.remote.core.resolve

class FloatConstant(val mId: Int, val mValue: Float) : Operation() {
    override fun apply(context: RemoteContext) = context.loadFloat(mId, mValue)
}

class IntegerConstant(val mId: Int, val mValue: Int) : Operation() {
    override fun apply(context: RemoteContext) = context.loadInteger(mId, mValue)
}

class TextData(val mTextId: Int, val mText: String) : Operation() {
    override fun apply(context: RemoteContext) = context.loadText(mTextId, mText)
}

/** Text [mTextId]: [mPrefix] followed by the integer [mIntId]. */
class TextFromInteger(val mTextId: Int, val mPrefix: String, val mIntId: Int) : Operation() {
    override fun apply(context: RemoteContext) = context.loadText(mTextId, mPrefix + context.getInteger(mIntId))
}

class ColorConstant(val mColorId: Int, val mColor: Int) : Operation() {
    override fun apply(context: RemoteContext) = context.loadColor(mColorId, mColor)
}

/** Colour [mColorId] between two colours by [mTween] (0..1): colour values, or colour ids when [mMode] is 1. */
class ColorExpression(
    val mColorId: Int,
    val mMode: Int,
    val mColor1: Int,
    val mColor2: Int,
    val mTween: Float,
) : Operation() {
    override fun apply(context: RemoteContext) {
        val c1 = if (mMode == 1) context.getColor(mColor1) else mColor1
        val c2 = if (mMode == 1) context.getColor(mColor2) else mColor2
        val t = context.resolve(mTween).coerceIn(0f, 1f)
        var out = 0
        for (shift in 0..24 step 8) {
            val a = (c1 ushr shift) and 0xFF
            val b = (c2 ushr shift) and 0xFF
            out = out or (Math.round(a + (b - a) * t) shl shift)
        }
        context.loadColor(mColorId, out)
    }
}

/** Gives the variable [mVarId] a name; its value is left as it is. */
class NamedVariable(val mVarId: Int, val mVarType: Int, val mVarName: String) : Operation() {
    override fun apply(context: RemoteContext) { context.mVariableNames[mVarName] = mVarId }
}

/**
 * A float computed in reverse Polish notation: literals, variables (NaN-encoded ids) and the operators
 * [ADD], [SUB], [MUL] and [DIV].
 */
class FloatExpression(val mId: Int, vararg val mSrcValue: Float) : Operation() {
    fun evaluate(context: RemoteContext): Float {
        val stack = ArrayList<Float>()
        for (v in mSrcValue) {
            val code = if (Utils.isVariable(v)) Utils.idFromNan(v) else 0
            if (code in ADD_CODE..DIV_CODE) {
                val b = stack.removeAt(stack.size - 1)
                val a = stack.removeAt(stack.size - 1)
                stack.add(
                    when (code) {
                        ADD_CODE -> a + b
                        SUB_CODE -> a - b
                        MUL_CODE -> a * b
                        else -> a / b
                    }
                )
            } else {
                stack.add(context.resolve(v))
            }
        }
        return stack.lastOrNull() ?: 0f
    }

    override fun apply(context: RemoteContext) {
        context.putObject(mId, this)
        context.loadFloat(mId, evaluate(context))
    }

    companion object {
        private const val ADD_CODE = 0x3FFF01
        private const val SUB_CODE = 0x3FFF02
        private const val MUL_CODE = 0x3FFF03
        private const val DIV_CODE = 0x3FFF04
        val ADD = Utils.asNan(ADD_CODE)
        val SUB = Utils.asNan(SUB_CODE)
        val MUL = Utils.asNan(MUL_CODE)
        val DIV = Utils.asNan(DIV_CODE)
    }
}

/**
 * An integer computed in reverse Polish notation: where bit i of [mMask] is set, [mSrcValue] i is an
 * operator ([ADD], [SUB], [MUL], [DIV]) or else a variable id; other entries are literals.
 */
class IntegerExpression(val mId: Int, val mMask: Int, vararg val mSrcValue: Int) : Operation() {
    fun evaluate(context: RemoteContext): Int {
        val stack = ArrayList<Int>()
        mSrcValue.forEachIndexed { i, v ->
            val marked = (mMask shr i) and 1 != 0
            if (marked && v in ADD..DIV) {
                val b = stack.removeAt(stack.size - 1)
                val a = stack.removeAt(stack.size - 1)
                stack.add(
                    when (v) {
                        ADD -> a + b
                        SUB -> a - b
                        MUL -> a * b
                        else -> a / b
                    }
                )
            } else {
                stack.add(if (marked) context.getInteger(v) else v)
            }
        }
        return stack.lastOrNull() ?: 0
    }

    override fun apply(context: RemoteContext) {
        context.putObject(mId, this)
        context.loadInteger(mId, evaluate(context))
    }

    companion object {
        const val ADD = 0x10001
        const val SUB = 0x10002
        const val MUL = 0x10003
        const val DIV = 0x10004
    }
}

/** A function of floats: [execute] runs its operations after the caller loaded [args]. */
class FloatFunctionDefine(val mId: Int, val args: IntArray, vararg ops: Operation) : Operation(), Container {
    override val list = arrayListOf(*ops)

    override fun apply(context: RemoteContext) = context.putObject(mId, this)

    fun execute(context: RemoteContext) {
        for (op in list) {
            if (op is VariableSupport) op.updateVariables(context)
            op.apply(context)
        }
    }
}

/** Calls the function [mId] with [mArgs] (literals or NaN-encoded variables). */
class FloatFunctionCall(val mId: Int, vararg val mArgs: Float) : Operation(), VariableSupport {
    var mFunction: FloatFunctionDefine? = null
    var mOutArgs: FloatArray? = null

    override fun updateVariables(context: RemoteContext) {
        mFunction = context.getObject(mId) as? FloatFunctionDefine
        mOutArgs = FloatArray(mArgs.size) { context.resolve(mArgs[it]) }
    }
}

/** Writes the width (type 0) or height (type 1) of component [componentId] into [valueId]. */
class ComponentValue(val type: Int, val componentId: Int, val valueId: Int) : Operation()

/** Stores a metric of text [mTextId] (see the player's selectTextMeasureResult) into [mId]. */
class TextMeasure(val mId: Int, val mTextId: Int, val mType: Int) : Operation()

/** A touch-driven value; [mStopMode] 3 stops on evenly spaced notches, their count first in [mStopSpec]. */
class TouchExpression(val mId: Int, val mStopMode: Int, val mStopSpec: FloatArray?) : Operation()

/** Writes an attribute of colour [mColorId] into [mId]: 0 hue, 1 saturation, 2 brightness, 3 red, 4 green, 5 blue, 6 alpha. */
class ColorAttribute(val mId: Int, val mColorId: Int, val mType: Int) : PaintOperation() {
    override fun paint(context: PaintContext) {
        val c = context.mContext.getColor(mColorId)
        val hsb = java.awt.Color.RGBtoHSB((c shr 16) and 0xFF, (c shr 8) and 0xFF, c and 0xFF, null)
        val value = when (mType) {
            0, 1, 2 -> hsb[mType]
            3 -> ((c shr 16) and 0xFF) / 255f
            4 -> ((c shr 8) and 0xFF) / 255f
            5 -> (c and 0xFF) / 255f
            else -> ((c ushr 24) and 0xFF) / 255f
        }
        context.mContext.loadFloat(mId, value)
    }
}

/** Writes the width (type 0) or height (type 1) of image [mImageId] into [mId]. */
class ImageAttribute(val mId: Int, val mImageId: Int, val mType: Int) : PaintOperation() {
    override fun paint(context: PaintContext) {
        val image = context.mContext.getObject(mImageId) as? BitmapData ?: return
        context.mContext.loadFloat(mId, (if (mType == 0) image.mWidth else image.mHeight).toFloat())
    }
}

/**
 * A path: commands [MOVE] x y, [LINE] x y, [QUADRATIC] x1 y1 x2 y2, [CUBIC] x1 y1 x2 y2 x3 y3 and
 * [CLOSE], stored as floats under [mInstanceId].
 */
class PathData(val mInstanceId: Int, vararg val mFloatPath: Float) : Operation() {
    override fun apply(context: RemoteContext) = context.putObject(mInstanceId, this)

    companion object {
        val MOVE = Utils.asNan(0x3FFE01)
        val LINE = Utils.asNan(0x3FFE02)
        val QUADRATIC = Utils.asNan(0x3FFE03)
        val CUBIC = Utils.asNan(0x3FFE04)
        val CLOSE = Utils.asNan(0x3FFE05)
    }
}

/** An encoded image (PNG, JPEG) of [mWidth] x [mHeight] pixels under [mImageId]. */
class BitmapData(val mImageId: Int, val mWidth: Int, val mHeight: Int, val mBitmap: ByteArray) : Operation() {
    override fun apply(context: RemoteContext) {
        context.putObject(mImageId, this)
        context.loadBitmap(this)
    }
}

/** A font of bitmap glyphs, with an optional kerning table keyed by the two glyphs' characters. */
class BitmapFontData(val mId: Int, val mGlyphs: Array<Glyph>, val mKerningTable: Map<String, Short>? = null) :
    Operation() {
    class Glyph(
        val mChars: String?,
        val mBitmapId: Int,
        val mMarginLeft: Int,
        val mMarginTop: Int,
        val mMarginRight: Int,
        val mMarginBottom: Int,
        val mBitmapWidth: Int,
        val mBitmapHeight: Int,
    )

    override fun apply(context: RemoteContext) = context.putObject(mId, this)

    /** The glyph whose characters match [text] at [index], the longest when several do. */
    fun lookupGlyph(text: String, index: Int): Glyph? =
        mGlyphs.filter { !it.mChars.isNullOrEmpty() && text.startsWith(it.mChars, index) }
            .maxByOrNull { it.mChars!!.length }

    fun getKerningTable(): Map<String, Short>? = mKerningTable
}

/** Sets the paint used by the draw operations that follow. */
class PaintData(val mPaintData: PaintBundle) : Operation()

/** Runs its operations when [mVarA] compares to [mVarB] by [mType] (0 ==, 1 !=, 2 <, 3 <=, 4 >, 5 >=). */
class ConditionalOperations(val mType: Byte, val mVarA: Float, val mVarB: Float, vararg ops: Operation) :
    Operation(), Container, VariableSupport {
    override val list = arrayListOf(*ops)
    var mVarAOut = mVarA
    var mVarBOut = mVarB

    override fun updateVariables(context: RemoteContext) {
        mVarAOut = context.resolve(mVarA)
        mVarBOut = context.resolve(mVarB)
    }
}

/** Particle systems: the player draws nothing for them on the JVM. */
class ParticlesLoop : Operation()

class ParticlesCompare : Operation()
