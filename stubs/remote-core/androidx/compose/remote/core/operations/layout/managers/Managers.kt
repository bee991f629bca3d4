// Stand-in for RemoteCompose core (not served by any registry here): the layout managers.
package androidx.compose.remote.core.operations.layout.managers

import androidx.compose.remote.core.operations.layout.LayoutComponent

/** A layout component that places its children; the positioning constants are shared. */
abstract class LayoutManager(componentId: Int) : LayoutComponent(componentId) {
    companion object {
        const val START = 1
        const val CENTER = 2
        const val END = 3
        const val TOP = 4
        const val BOTTOM = 5
        const val SPACE_BETWEEN = 6
        const val SPACE_EVENLY = 7
        const val SPACE_AROUND = 8
    }
}

class BoxLayout(componentId: Int, val mHorizontalPositioning: Int = START, val mVerticalPositioning: Int = TOP) :
    LayoutManager(componentId)

/** [mSpacedBy] is a literal or a NaN-encoded variable. */
open class ColumnLayout(
    componentId: Int,
    val mHorizontalPositioning: Int = START,
    val mVerticalPositioning: Int = TOP,
    val mSpacedBy: Float = 0f,
) : LayoutManager(componentId)

open class RowLayout(
    componentId: Int,
    val mHorizontalPositioning: Int = START,
    val mVerticalPositioning: Int = TOP,
    val mSpacedBy: Float = 0f,
) : LayoutManager(componentId)

class CollapsibleColumnLayout(componentId: Int, horizontal: Int = START, vertical: Int = TOP, spacedBy: Float = 0f) :
    ColumnLayout(componentId, horizontal, vertical, spacedBy)

class CollapsibleRowLayout(componentId: Int, horizontal: Int = START, vertical: Int = TOP, spacedBy: Float = 0f) :
    RowLayout(componentId, horizontal, vertical, spacedBy)

/** A row that wraps; -1 leaves the items per row or the lines unbounded. */
class FlowLayout(
    componentId: Int,
    horizontal: Int = START,
    vertical: Int = TOP,
    spacedBy: Float = 0f,
    maxItemsInEachRow: Int = -1,
    maxLines: Int = -1,
) : RowLayout(componentId, horizontal, vertical, spacedBy) {
    val mMaxItemsInEachRow = if (maxItemsInEachRow < 0) Int.MAX_VALUE else maxItemsInEachRow
    val mMaxLines = if (maxLines < 0) Int.MAX_VALUE else maxLines
}

class CanvasLayout(componentId: Int) : LayoutManager(componentId)

/** Shows the first child that fits. */
class FitBoxLayout(componentId: Int) : LayoutManager(componentId)

/** Shows the child whose index the integer [mIndexId] holds. */
class StateLayout(componentId: Int, val mIndexId: Int) : LayoutManager(componentId)

/** Shows image [bitmapId] by scale type (0 none ... 7 fixed) with [alpha], a literal or a variable. */
class ImageLayout(componentId: Int, val bitmapId: Int, val scaleType: Int, val alpha: Float = 1f) :
    LayoutManager(componentId)

/** Text [mTextId] with a colour (a value, or a colour id when [mColorId] is not -1) and a font size. */
class TextLayout(
    componentId: Int,
    val mTextId: Int,
    val mColor: Int = 0xFF000000.toInt(),
    val mColorId: Int = -1,
    val mFontSize: Float = 16f,
    val mFontStyle: Int = 0,
    val mFontWeight: Float = 400f,
    val mTextAlign: Int = 1,
    val mOverflow: Int = 1,
    val mMaxLines: Int = Int.MAX_VALUE,
) : LayoutManager(componentId)

/**
 * Text with every style: type 0, font style 1 italic, text align 1 start, 2 center, 3 end, 4
 * justify, overflow 1 clip, 2 visible, 3 ellipsis, 4 start ellipsis, 5 middle ellipsis; autosize
 * fits the text between the min and max font size.
 */
class CoreText(
    componentId: Int,
    val mTextId: Int,
    val mColor: Int = 0xFF000000.toInt(),
    val mColorId: Int = -1,
    val mFontSize: Float = 16f,
    val mFontWeight: Float = 400f,
    val mFontStyle: Int = 0,
    val mTextAlign: Int = 1,
    val mOverflow: Int = 1,
    val mMaxLines: Int = Int.MAX_VALUE,
    val mLetterSpacing: Float = 0f,
    val mLineHeightMultiplier: Float = 1f,
    val mLineHeightAdd: Float = 0f,
    val mUnderline: Boolean = false,
    val mStrikethrough: Boolean = false,
    val mAutosize: Boolean = false,
    val mMinFontSize: Float = -1f,
    val mMaxFontSize: Float = -1f,
) : LayoutManager(componentId) {
    val mType = 0
    val mLineBreakStrategy = 0
    val mHyphenationFrequency = 0
    val mJustificationMode = 0
    val mFontAxis: IntArray? = null
    val mFontAxisValues: FloatArray? = null
}

/** A component drawn by the embedder's plugin for [mConfig] (or the text [mConfigId] when not -1). */
class Custom(componentId: Int, val mConfig: String?, val mConfigId: Int = -1, vararg properties: CustomProperty) :
    LayoutManager(componentId) {
    val mProperties: List<CustomProperty> = properties.toList()

    /**
     * Property [mId] of type [mDataType]: 1 float, 2 string, 3 float return, 4 string return, 5 int.
     * [mValue] is a literal or a NaN-encoded variable (text, float or integer id).
     */
    class CustomProperty(val mId: Int, val mDataType: Int, val mValue: Float)
}
