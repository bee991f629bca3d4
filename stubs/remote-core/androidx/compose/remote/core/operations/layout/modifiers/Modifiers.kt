// Stand-in for RemoteCompose core (not served by any registry here): the component modifiers and
// the click actions. Float fields are literals or NaN-encoded variables, read by the player.
package androidx.compose.remote.core.operations.layout.modifiers

import androidx.compose.remote.core.Operation
import androidx.compose.remote.core.RemoteContext
import androidx.compose.remote.core.VariableSupport
import androidx.compose.remote.core.resolve

class ComponentModifiers(vararg ops: Operation) : Operation() {
    val list = arrayListOf(*ops)

    override fun apply(context: RemoteContext) {
        for (op in list) if (op is VariableSupport) op.updateVariables(context)
    }
}

/** A size: [mValue] (px for EXACT, dp for EXACT_DP, the weight for WEIGHT); [value] holds it resolved. */
abstract class DimensionModifierOperation(val type: Type, val mValue: Float = Float.NaN) : Operation(), VariableSupport {
    enum class Type { EXACT, EXACT_DP, FILL, WRAP, WEIGHT }

    var value = mValue

    fun hasWeight() = type == Type.WEIGHT

    override fun updateVariables(context: RemoteContext) {
        value = context.resolve(mValue)
    }
}

class WidthModifierOperation(type: Type, value: Float = Float.NaN) : DimensionModifierOperation(type, value)

class HeightModifierOperation(type: Type, value: Float = Float.NaN) : DimensionModifierOperation(type, value)

/** Bounds in px; -1 leaves a bound unset. */
class WidthInModifierOperation(val min: Float, val max: Float) : Operation()

class HeightInModifierOperation(val min: Float, val max: Float) : Operation()

/** Bounds in px of the width (type 0 or 2) or the height (type 1 or 3); -1 leaves a bound unset. */
class DimensionConstraintsModifierOperation(val mType: Int, val min: Float, val max: Float) : Operation()

class PaddingModifierOperation(val left: Float, val top: Float, val right: Float, val bottom: Float) : Operation()

/** A colour id (when not -1) or four floats red, green, blue, alpha; shape 0 rectangle, 1 circle. */
class BackgroundModifierOperation(
    val mColorId: Int = -1,
    val mR: Float = 0f,
    val mG: Float = 0f,
    val mB: Float = 0f,
    val mA: Float = 1f,
    val mShapeType: Int = 0,
) : Operation()

/** Width and corner in px; colour id (when not -1) or red, green, blue, alpha; shape 0 rectangle, 1 circle, 2 rounded. */
class BorderModifierOperation(
    val mBorderWidth: Float,
    val mRoundedCorner: Float = 0f,
    val mColorId: Int = -1,
    val mR: Float = 0f,
    val mG: Float = 0f,
    val mB: Float = 0f,
    val mA: Float = 1f,
    val mShapeType: Int = 0,
) : Operation()

class ClipRectModifierOperation : Operation()

/** Corner radii in px. */
class RoundedClipRectModifierOperation(
    val topStart: Float,
    val topEnd: Float,
    val bottomStart: Float,
    val bottomEnd: Float,
) : Operation()

/** Offset in px. */
class OffsetModifierOperation(val x: Float, val y: Float) : Operation()

class ZIndexModifierOperation(val value: Float) : Operation()

/**
 * Layer attributes by index: 0 scale x, 1 scale y, 2 rotation x, 3 rotation y, 4 rotation z, 5 and
 * 6 pivot, 7 translation x, 8 translation y, 9 reserved, 10 shadow elevation, 11 alpha, 12 camera
 * distance.
 */
class GraphicsLayerModifierOperation(vararg values: Float) : Operation() {
    class Attribute(val value: Float)

    val mValues = values.map { Attribute(it) }

    companion object {
        /** The attributes of a layer that changes nothing. */
        fun defaults() = floatArrayOf(1f, 1f, 0f, 0f, 0f, 0.5f, 0.5f, 0f, 0f, 0f, 0f, 1f, 8f)
    }
}

class RippleModifierOperation : Operation()

/** Direction 0 vertical, 1 horizontal; [mPosition] is the variable the offset is published into. */
class ScrollModifierOperation(val mDirection: Int, val mPosition: Float, vararg ops: Operation) : Operation() {
    val list = arrayListOf(*ops)
    val isVerticalScroll get() = mDirection == 0
}

/** Repeats the content sideways; -1 iterations repeats without end, animation mode 0 starts at once. */
class MarqueeModifierOperation(
    val mIterations: Int,
    val mAnimationMode: Int,
    val mRepeatDelayMillis: Float,
    val mInitialDelayMillis: Float,
    val mSpacing: Float,
    val mVelocity: Float,
) : Operation()

/** Visibility held by the integer [mVisibilityId]: 0 gone, 1 shown, other hidden. */
class ComponentVisibilityOperation(val mVisibilityId: Int) : Operation()

/** Where the component's draw operations are drawn among the modifiers. */
class DrawContentOperation : Operation()

class AlignByModifierOperation(val mLine: Float) : Operation()

/** Priority of a child of a collapsible layout along [mOrientation] (0 horizontal, 1 vertical). */
class CollapsiblePriorityModifierOperation(val mOrientation: Int, val mPriority: Float) : Operation()

class LayoutComputeOperation : Operation()

class HostActionOperation(val actionId: Int) : Operation()

/** Calls the host with the name text [mTextId] and the value [mValueId] (-1 none) of type 0 float, 1 int, 2 text. */
class HostNamedActionOperation(val mTextId: Int, val mType: Int = -1, val mValueId: Int = -1) : Operation()

class RunActionOperation(vararg actions: Operation) : Operation() {
    val list = arrayListOf(*actions)
}

class ValueIntegerChangeActionOperation(val mTargetValueId: Int, val mValue: Int) : Operation()

class ValueFloatChangeActionOperation(val mTargetValueId: Int, val mValue: Float) : Operation()

/** Sets the text [mTargetValueId] to the text [mValueId]. */
class ValueStringChangeActionOperation(val mTargetValueId: Int, val mValueId: Int) : Operation()

class ValueIntegerExpressionChangeActionOperation(val mTargetValueId: Long, val mValueExpressionId: Long) : Operation()

class ValueFloatExpressionChangeActionOperation(val mTargetValueId: Int, val mValueExpressionId: Int) : Operation()
