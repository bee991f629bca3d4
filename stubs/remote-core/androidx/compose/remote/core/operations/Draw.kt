// Stand-in for RemoteCompose core (not served by any registry here): the draw, matrix and clip
// operations. Inputs are literals or NaN-encoded variables; updateVariables resolves them into the
// output fields that the player reads.
package androidx.compose.remote.core.operations

import androidx.compose.remote.core.Operation
import androidx.compose.remote.core.RemoteContext
import androidx.compose.remote.core.VariableSupport
import androidx.compose.remote.core.resolve

abstract class DrawBase2(val mV1: Float, val mV2: Float) : Operation(), VariableSupport {
    var mOutV1 = mV1
    var mOutV2 = mV2

    override fun updateVariables(context: RemoteContext) {
        mOutV1 = context.resolve(mV1)
        mOutV2 = context.resolve(mV2)
    }
}

abstract class DrawBase3(val mV1: Float, val mV2: Float, val mV3: Float) : Operation(), VariableSupport {
    var mOutV1 = mV1
    var mOutV2 = mV2
    var mOutV3 = mV3

    override fun updateVariables(context: RemoteContext) {
        mOutV1 = context.resolve(mV1)
        mOutV2 = context.resolve(mV2)
        mOutV3 = context.resolve(mV3)
    }
}

abstract class DrawBase4(val mX1: Float, val mY1: Float, val mX2: Float, val mY2: Float) : Operation(), VariableSupport {
    var mOutX1 = mX1
    var mOutY1 = mY1
    var mOutX2 = mX2
    var mOutY2 = mY2

    override fun updateVariables(context: RemoteContext) {
        mOutX1 = context.resolve(mX1)
        mOutY1 = context.resolve(mY1)
        mOutX2 = context.resolve(mX2)
        mOutY2 = context.resolve(mY2)
    }
}

abstract class DrawBase6(vararg val mValues: Float) : Operation(), VariableSupport {
    val mOutValues = mValues.copyOf()

    override fun updateVariables(context: RemoteContext) {
        for (i in mValues.indices) mOutValues[i] = context.resolve(mValues[i])
    }
}

class DrawCircle(cx: Float, cy: Float, radius: Float) : DrawBase3(cx, cy, radius)
class DrawRect(left: Float, top: Float, right: Float, bottom: Float) : DrawBase4(left, top, right, bottom)
class DrawLine(x1: Float, y1: Float, x2: Float, y2: Float) : DrawBase4(x1, y1, x2, y2)
class DrawOval(left: Float, top: Float, right: Float, bottom: Float) : DrawBase4(left, top, right, bottom)
class DrawRoundRect(left: Float, top: Float, right: Float, bottom: Float, rx: Float, ry: Float) :
    DrawBase6(left, top, right, bottom, rx, ry)
class DrawSector(left: Float, top: Float, right: Float, bottom: Float, start: Float, sweep: Float) :
    DrawBase6(left, top, right, bottom, start, sweep)
class DrawArc(left: Float, top: Float, right: Float, bottom: Float, start: Float, sweep: Float) :
    DrawBase6(left, top, right, bottom, start, sweep)

class MatrixSave : Operation()
class MatrixRestore : Operation()
class MatrixTranslate(dx: Float, dy: Float) : DrawBase2(dx, dy)
class MatrixSkew(skewX: Float, skewY: Float) : DrawBase2(skewX, skewY)
class MatrixScale(sx: Float, sy: Float, cx: Float, cy: Float) : DrawBase4(sx, sy, cx, cy)
class MatrixRotate(degrees: Float, cx: Float, cy: Float) : DrawBase3(degrees, cx, cy)
class ClipRect(left: Float, top: Float, right: Float, bottom: Float) : DrawBase4(left, top, right, bottom)

/** Clips to path [mId]; region op 1 cuts the path out. */
class ClipPath(val mId: Int, val mRegionOp: Int = 0) : Operation()

/** Draws path [mId] between the fractions [mStart] and [mEnd] of its length. */
class DrawPath(val mId: Int, val mStart: Float = 0f, val mEnd: Float = 1f) : Operation()

/** Draws the path between paths [mPath1Id] and [mPath2Id] at [mTween], trimmed to [mStart]..[mStop]. */
class DrawTweenPath(
    val mPath1Id: Int,
    val mPath2Id: Int,
    val mTween: Float,
    val mStart: Float = 0f,
    val mStop: Float = 1f,
) : Operation(), VariableSupport {
    var mOutTween = mTween
    var mOutStart = mStart
    var mOutStop = mStop

    override fun updateVariables(context: RemoteContext) {
        mOutTween = context.resolve(mTween)
        mOutStart = context.resolve(mStart)
        mOutStop = context.resolve(mStop)
    }
}

/** A draw at ([mX], [mY]), resolved into [mOutX], [mOutY]. */
abstract class DrawAt(val mX: Float, val mY: Float) : Operation(), VariableSupport {
    var mOutX = mX
    var mOutY = mY

    override fun updateVariables(context: RemoteContext) {
        mOutX = context.resolve(mX)
        mOutY = context.resolve(mY)
    }
}

/** A draw anchored at ([mX], [mY]); pans from -1 to 1 place it across the anchor. */
abstract class DrawAnchored(x: Float, y: Float, val mPanX: Float, val mPanY: Float) : DrawAt(x, y) {
    var mOutPanX = mPanX
    var mOutPanY = mPanY

    override fun updateVariables(context: RemoteContext) {
        super.updateVariables(context)
        mOutPanX = context.resolve(mPanX)
        mOutPanY = context.resolve(mPanY)
    }
}

/** Draws text [mTextID] (characters [mStart] until [mEnd], -1 for the end) with its baseline at [mY]. */
class DrawText(val mTextID: Int, x: Float, y: Float, val mStart: Int = 0, val mEnd: Int = -1) : DrawAt(x, y)

/** Draws text anchored at (x, y); flag 8 anchors the baseline. */
class DrawTextAnchored(val mTextID: Int, x: Float, y: Float, panX: Float, panY: Float, val mFlags: Int = 0) :
    DrawAnchored(x, y, panX, panY)

class DrawTextOnPath(val mTextId: Int, val mPathId: Int, val mHOffset: Float, val mVOffset: Float) :
    Operation(), VariableSupport {
    var mOutHOffset = mHOffset
    var mOutVOffset = mVOffset

    override fun updateVariables(context: RemoteContext) {
        mOutHOffset = context.resolve(mHOffset)
        mOutVOffset = context.resolve(mVOffset)
    }
}

class DrawTextOnCircle(
    val mTextId: Int,
    val mCenterX: Float,
    val mCenterY: Float,
    val mRadius: Float,
    val mStartAngle: Float,
    val mWarpRadiusOffset: Float,
    val mAlignment: Alignment,
    val mPlacement: Placement,
) : Operation(), VariableSupport {
    enum class Alignment { START, CENTER, END }

    enum class Placement { OUTSIDE, INSIDE }

    var mOutValues = floatArrayOf(mCenterX, mCenterY, mRadius, mStartAngle, mWarpRadiusOffset)

    override fun updateVariables(context: RemoteContext) {
        mOutValues = floatArrayOf(mCenterX, mCenterY, mRadius, mStartAngle, mWarpRadiusOffset)
            .map { context.resolve(it) }.toFloatArray()
    }
}

/** Draws image [mId] into left, top, right, bottom; a rect with no size draws it at its own size. */
class DrawBitmap(val mId: Int, left: Float, top: Float, right: Float, bottom: Float) : DrawBase4(left, top, right, bottom)

class DrawBitmapInt(
    val mImageId: Int,
    val mSrcLeft: Int,
    val mSrcTop: Int,
    val mSrcRight: Int,
    val mSrcBottom: Int,
    val mDstLeft: Int,
    val mDstTop: Int,
    val mDstRight: Int,
    val mDstBottom: Int,
) : Operation()

/** Draws the source rect of image [mImageId] into the destination rect, placed by ImageScaling. */
class DrawBitmapScaled(
    val mImageId: Int,
    srcLeft: Float,
    srcTop: Float,
    srcRight: Float,
    srcBottom: Float,
    dstLeft: Float,
    dstTop: Float,
    dstRight: Float,
    dstBottom: Float,
    val mScaleType: Int,
    scaleFactor: Float = 1f,
) : DrawBase6(srcLeft, srcTop, srcRight, srcBottom, dstLeft, dstTop, dstRight, dstBottom, scaleFactor)

/** Redirects the following draws into bitmap [mBitmapId] (0: back to the screen); mode bit 1 first fills it with [mColor]. */
class DrawToBitmap(val mBitmapId: Int, val mMode: Int, val mColor: Int) : Operation()

class DrawBitmapFontText(
    val mTextID: Int,
    val mFontID: Int,
    val mStart: Int,
    val mEnd: Int,
    x: Float,
    y: Float,
    val mGlyphSpacing: Float = 0f,
) : DrawAt(x, y)

class DrawBitmapTextAnchored(
    val mTextID: Int,
    val mFontID: Int,
    val mStart: Int,
    val mEnd: Int,
    x: Float,
    y: Float,
    panX: Float,
    panY: Float,
    val mGlyphSpacing: Float = 0f,
) : DrawAnchored(x, y, panX, panY)

class DrawBitmapFontTextOnPath(
    val mTextID: Int,
    val mFontID: Int,
    val mPathID: Int,
    val mStart: Int,
    val mEnd: Int,
    val mYAdj: Float,
    val mGlyphSpacing: Float = 0f,
) : Operation()

/** Marks where a container's own content is drawn among its draw operations. */
class DrawContent : Operation()
