/*
 * Copies fields out of the core's operations into the values the player uses, grouped by document,
 * layouts, modifiers, actions and draw operations. Most readers are single field reads. The larger
 * ones build the data classes, mapping array slots to named fields and deriving a use-color-id
 * flag from whether a color id is -1. updateVariablesReflection is the only one with side effects:
 * it re-evaluates the document's variables and bumps the GraphContext version, which is how size
 * states and custom plugin writes reach composition and drawing.
 */
package ee.alnera.composeai.rcembedded.player

import androidx.compose.remote.core.CoreDocument
import androidx.compose.remote.core.Operation
import androidx.compose.remote.core.RemoteContext
import androidx.compose.remote.core.operations.ClipPath
import androidx.compose.remote.core.operations.ComponentValue
import androidx.compose.remote.core.operations.ConditionalOperations
import androidx.compose.remote.core.operations.DrawBase2
import androidx.compose.remote.core.operations.DrawBase3
import androidx.compose.remote.core.operations.DrawBase4
import androidx.compose.remote.core.operations.DrawBase6
import androidx.compose.remote.core.operations.DrawBitmap
import androidx.compose.remote.core.operations.DrawBitmapFontText
import androidx.compose.remote.core.operations.DrawBitmapFontTextOnPath
import androidx.compose.remote.core.operations.DrawBitmapInt
import androidx.compose.remote.core.operations.DrawBitmapScaled
import androidx.compose.remote.core.operations.DrawBitmapTextAnchored
import androidx.compose.remote.core.operations.DrawPath
import androidx.compose.remote.core.operations.DrawTextAnchored
import androidx.compose.remote.core.operations.DrawTextOnCircle
import androidx.compose.remote.core.operations.DrawTextOnPath
import androidx.compose.remote.core.operations.DrawToBitmap
import androidx.compose.remote.core.operations.DrawTweenPath
import androidx.compose.remote.core.operations.FloatFunctionCall
import androidx.compose.remote.core.operations.TouchExpression
import androidx.compose.remote.core.operations.layout.Component
import androidx.compose.remote.core.operations.layout.LayoutComponent
import androidx.compose.remote.core.operations.layout.LoopOperation
import androidx.compose.remote.core.operations.layout.managers.ColumnLayout
import androidx.compose.remote.core.operations.layout.managers.CoreText
import androidx.compose.remote.core.operations.layout.managers.Custom
import androidx.compose.remote.core.operations.layout.managers.RowLayout
import androidx.compose.remote.core.operations.layout.managers.StateLayout
import androidx.compose.remote.core.operations.layout.modifiers.AlignByModifierOperation
import androidx.compose.remote.core.operations.layout.modifiers.BackgroundModifierOperation
import androidx.compose.remote.core.operations.layout.modifiers.BorderModifierOperation
import androidx.compose.remote.core.operations.layout.modifiers.CollapsiblePriorityModifierOperation
import androidx.compose.remote.core.operations.layout.modifiers.ComponentModifiers
import androidx.compose.remote.core.operations.layout.modifiers.ComponentVisibilityOperation
import androidx.compose.remote.core.operations.layout.modifiers.DimensionConstraintsModifierOperation
import androidx.compose.remote.core.operations.layout.modifiers.DimensionModifierOperation
import androidx.compose.remote.core.operations.layout.modifiers.GraphicsLayerModifierOperation
import androidx.compose.remote.core.operations.layout.modifiers.HostNamedActionOperation
import androidx.compose.remote.core.operations.layout.modifiers.MarqueeModifierOperation
import androidx.compose.remote.core.operations.layout.modifiers.ScrollModifierOperation
import androidx.compose.remote.core.operations.layout.modifiers.ValueFloatChangeActionOperation
import androidx.compose.remote.core.operations.layout.modifiers.ValueFloatExpressionChangeActionOperation
import androidx.compose.remote.core.operations.layout.modifiers.ValueIntegerChangeActionOperation
import androidx.compose.remote.core.operations.layout.modifiers.ValueIntegerExpressionChangeActionOperation
import androidx.compose.remote.core.operations.layout.modifiers.ValueStringChangeActionOperation
import androidx.compose.remote.core.semantics.CoreSemantics

// Readers of the core's operation fields: each turns an operation into the values the player uses.
// The stand-in's fields are public, so the readers whose names end in Reflection read them directly.

// ── Document ──

val CoreDocument.operationsReflection: List<Operation> get() = operations

/** Recomputes the document's values from [ops], then tells the readers that values may have changed. */
fun CoreDocument.updateVariablesReflection(context: RemoteContext, level: Int, ops: List<Operation>) {
    // Variables are recomputed before invalidate, so readers woken by the version bump see the new
    // values; any context other than a GraphContext gets no bump.
    updateVariables(context, level, ops)
    (context as? GraphContext)?.invalidate()
}

/** The component's draw operations (neither children, modifiers nor size feedback); null when none. */
val LayoutComponent.drawContentOperationsListReflection: List<Operation>?
    get() = mList.filter { it !is Component && it !is ComponentModifiers && it !is ComponentValue }
        .ifEmpty { null }

// ── Layouts ──

fun ColumnLayout.getHorizontalPositioningReflection(): Int = mHorizontalPositioning

/**
 * Positioning comes back as the layout's raw int code, and the same holds for the row readers
 * below.
 */
fun ColumnLayout.getVerticalPositioningReflection(): Int = mVerticalPositioning

fun RowLayout.getHorizontalPositioningReflection(): Int = mHorizontalPositioning

fun RowLayout.getVerticalPositioningReflection(): Int = mVerticalPositioning

/**
 * Spacing is returned as stored, with no density conversion applied here.
 */
fun columnSpacedBy(layout: ColumnLayout): Float = layout.mSpacedBy

fun RowLayout.rowSpacedBy(): Float = mSpacedBy

/**
 * The state layout's index id, read as stored.
 */
fun getIndexIdReflection(layout: StateLayout): Int = layout.mIndexId

/** [components] by their collapsible priority along [orientation], highest first; ties keep their order. */
fun sortWithPriorities(components: List<Component>, orientation: Int): List<Component> =
    components.sortedByDescending { component ->
        val priority = (component as? LayoutComponent)?.componentModifiers?.list?.firstOrNull {
            // Only a CollapsiblePriorityModifierOperation for the same orientation counts;
            // components that are not LayoutComponents, or that lack one, sort as 0. The sort is
            // stable, so priorities [0, 2, 0] put the middle component first and keep the two
            // zeros in their original order.
            it is CollapsiblePriorityModifierOperation && it.mOrientation == orientation
        } as CollapsiblePriorityModifierOperation?
        priority?.mPriority ?: 0f
    }

/**
 * dynamicColor is the one derived field, true whenever mColorId is not -1; all the others are
 * copied unchanged.
 */
fun readData(layout: CoreText): CoreTextData =
    CoreTextData(
        colorValue = layout.mColor,
        colorId = layout.mColorId,
        dynamicColor = layout.mColorId != -1,
        fontSizeValue = layout.mFontSize,
        type = layout.mType,
        fontWeightValue = layout.mFontWeight,
        fontStyle = layout.mFontStyle,
        textAlignValue = layout.mTextAlign,
        overflow = layout.mOverflow,
        maxLines = layout.mMaxLines,
        letterSpacing = layout.mLetterSpacing,
        lineHeightMultiplier = layout.mLineHeightMultiplier,
        lineHeightAdd = layout.mLineHeightAdd,
        lineBreakStrategy = layout.mLineBreakStrategy,
        hyphenationFrequency = layout.mHyphenationFrequency,
        justificationMode = layout.mJustificationMode,
        underline = layout.mUnderline,
        strikethrough = layout.mStrikethrough,
        autosize = layout.mAutosize,
        minFontSize = layout.mMinFontSize,
        maxFontSize = layout.mMaxFontSize,
        fontAxis = layout.mFontAxis,
        fontAxisValues = layout.mFontAxisValues,
    )

/**
 * Config text, config id and property list, as the Custom layout holds them.
 */
fun readData(layout: Custom): CustomData = CustomData(layout.mConfig, layout.mConfigId, layout.mProperties)

// ── Modifiers ──

fun getVisibilityIdReflection(op: ComponentVisibilityOperation): Int = op.mVisibilityId

/**
 * Nullable, since the semantics op's content description id may be absent.
 */
fun getContentDescriptionIdReflection(op: CoreSemantics): Int? = op.mContentDescriptionId

fun AlignByModifierOperation.getLineReflection(): Float = mLine

/**
 * The attribute list that the graphics layer op holds.
 */
fun getValuesReflection(op: GraphicsLayerModifierOperation): List<GraphicsLayerModifierOperation.Attribute> = op.mValues

fun DimensionModifierOperation.dimensionRawValue(): Float = mValue

fun dimensionConstraintsType(op: DimensionConstraintsModifierOperation): Int = op.mType

fun scrollPosition(op: ScrollModifierOperation): Float = op.mPosition

fun touchStopMode(touch: TouchExpression): Int = touch.mStopMode

/**
 * Nullable: a touch expression may carry no stop spec.
 */
fun touchStopSpec(touch: TouchExpression): FloatArray? = touch.mStopSpec

/**
 * useColorId is false exactly when mColorId is -1; mR to mA are copied in either case.
 */
fun BackgroundModifierOperation.readDataReflection() =
    BackgroundModifierData(mColorId != -1, mColorId, mR, mG, mB, mA, mShapeType)

/**
 * Same color handling as the background reader, after the border width and rounded corner.
 */
fun BorderModifierOperation.readDataReflection() =
    BorderModifierData(mBorderWidth, mRoundedCorner, mColorId != -1, mColorId, mR, mG, mB, mA, mShapeType)

/**
 * Fields keep the op's order: iterations, mode, repeat delay, initial delay, spacing, velocity.
 */
fun MarqueeModifierOperation.readDataReflection() =
    MarqueeModifierData(mIterations, mAnimationMode, mRepeatDelayMillis, mInitialDelayMillis, mSpacing, mVelocity)

// ── Actions ──

fun getTargetValueIdReflection(op: ValueIntegerChangeActionOperation): Int = op.mTargetValueId

fun getTargetValueIdReflection(op: ValueFloatChangeActionOperation): Int = op.mTargetValueId

fun getTargetValueIdReflection(op: ValueStringChangeActionOperation): Int = op.mTargetValueId

/**
 * The integer expression action is the only one whose target and expression ids are Long; the
 * float expression action's are Int.
 */
fun getTargetValueIdReflection(op: ValueIntegerExpressionChangeActionOperation): Long = op.mTargetValueId

fun getTargetValueIdReflection(op: ValueFloatExpressionChangeActionOperation): Int = op.mTargetValueId

/**
 * The integer and float value actions are read through mValue directly, while the string action is
 * read through its value id.
 */
fun getValueReflection(op: ValueIntegerChangeActionOperation): Int = op.mValue

fun getValueReflection(op: ValueFloatChangeActionOperation): Float = op.mValue

fun getValueIdReflection(op: ValueStringChangeActionOperation): Int = op.mValueId

fun getValueExpressionIdReflection(op: ValueIntegerExpressionChangeActionOperation): Long = op.mValueExpressionId

fun getValueExpressionIdReflection(op: ValueFloatExpressionChangeActionOperation): Int = op.mValueExpressionId

/**
 * Text id, type and value id of a named host action, in that order.
 */
fun HostNamedActionOperation.readData() = HostNamedActionData(mTextId, mType, mValueId)

// ── Draw operations ──

fun readDataReflection(op: DrawBase2) = DrawBase2Data(op.mOutV1, op.mOutV2, op.mV1, op.mV2)

/**
 * DrawBase2 and DrawBase3 put their out values before the raw ones, in the same slot order.
 */
fun readDataReflection(op: DrawBase3) = DrawBase3Data(op.mOutV1, op.mOutV2, op.mOutV3, op.mV1, op.mV2, op.mV3)

/**
 * Out corners come first as (x1, y1, x2, y2), then the raw corners in the same order.
 */
fun readDataReflection(op: DrawBase4) =
    DrawBase4Data(op.mOutX1, op.mOutY1, op.mOutX2, op.mOutY2, op.mX1, op.mY1, op.mX2, op.mY2)

/**
 * Both arrays are read at indices 0 to 5, so each must hold at least six values; out ones land in
 * v1 to v6, raw ones in value1 to value6.
 */
fun readDataReflection(op: DrawBase6): DrawBase6Data {
    val out = op.mOutValues
    val raw = op.mValues
    return DrawBase6Data(out[0], out[1], out[2], out[3], out[4], out[5], raw[0], raw[1], raw[2], raw[3], raw[4], raw[5])
}

/**
 * Raw rectangle first, then the out rectangle, the reverse of the DrawBase readers.
 */
fun readDataReflection(op: DrawBitmap) =
    DrawBitmapData(op.mId, op.mX1, op.mY1, op.mX2, op.mY2, op.mOutX1, op.mOutY1, op.mOutX2, op.mOutY2)

/**
 * Path id with the op's stored start and end, not out values.
 */
fun readDataReflection(op: DrawPath) = DrawPathData(op.mId, op.mStart, op.mEnd)

/**
 * Slots 0 to 3 hold the source rectangle, 4 to 7 the destination and 8 the scale factor, in both
 * arrays, so each needs at least nine values.
 */
fun readDataReflection(op: DrawBitmapScaled): DrawBitmapScaledData {
    val raw = op.mValues
    val out = op.mOutValues
    return DrawBitmapScaledData(
        op.mImageId,
        raw[0], raw[1], raw[2], raw[3], out[0], out[1], out[2], out[3],
        raw[4], raw[5], raw[6], raw[7], out[4], out[5], out[6], out[7],
        raw[8], out[8], op.mScaleType,
    )
}

/**
 * The type code with mVarAOut and mVarBOut.
 */
fun readData(op: ConditionalOperations) = ConditionalOperationsData(op.mType, op.mVarAOut, op.mVarBOut)

/**
 * Bounds and step come only from the out fields, never from the raw ones.
 */
fun readData(op: LoopOperation) = LoopOperationData(op.mIndexVariableId, op.mFromOut, op.mStepOut, op.mUntilOut)

/**
 * Function id and its out arguments, as the op holds them.
 */
fun readData(op: FloatFunctionCall) = FloatFunctionCallData(op.mFunction, op.mOutArgs)

fun readData(op: ClipPath) = ClipPathData(op.mId, op.mRegionOp)

/**
 * Path id with the out horizontal and vertical offsets.
 */
fun readData(op: DrawTextOnPath) = DrawTextOnPathData(op.mPathId, op.mOutHOffset, op.mOutVOffset)

/**
 * Text id, out position, out pan and flags, in that order.
 */
fun readData(op: DrawTextAnchored) =
    DrawTextAnchoredData(op.mTextID, op.mOutX, op.mOutY, op.mOutPanX, op.mOutPanY, op.mFlags)

/**
 * mOutValues is read at indices 0 to 4, so it needs at least five entries; alignment and placement
 * come from their own fields.
 */
fun readData(op: DrawTextOnCircle): DrawTextOnCircleData {
    val v = op.mOutValues
    return DrawTextOnCircleData(v[0], v[1], v[2], v[3], v[4], op.mAlignment, op.mPlacement)
}

/**
 * Integer source and destination rectangles, with no out values to read.
 */
fun readData(op: DrawBitmapInt) =
    DrawBitmapIntData(
        op.mImageId, op.mSrcLeft, op.mSrcTop, op.mSrcRight, op.mSrcBottom,
        op.mDstLeft, op.mDstTop, op.mDstRight, op.mDstBottom,
    )

/**
 * Both path ids with the out tween, start and stop.
 */
fun readData(op: DrawTweenPath) = DrawTweenPathData(op.mPath1Id, op.mPath2Id, op.mOutTween, op.mOutStart, op.mOutStop)

/**
 * Bitmap id, mode and color as stored.
 */
fun readData(op: DrawToBitmap) = DrawToBitmapData(op.mBitmapId, op.mMode, op.mColor)

/**
 * Position is read from the out fields, while glyph spacing comes from its plain field.
 */
fun readData(op: DrawBitmapFontText) =
    DrawBitmapFontTextData(op.mTextID, op.mFontID, op.mStart, op.mEnd, op.mOutX, op.mOutY, op.mGlyphSpacing)

/**
 * Like the plain bitmap font reader, plus the out pan pair.
 */
fun readData(op: DrawBitmapTextAnchored) =
    DrawBitmapTextAnchoredData(
        op.mTextID, op.mFontID, op.mStart, op.mEnd, op.mOutX, op.mOutY, op.mOutPanX, op.mOutPanY, op.mGlyphSpacing,
    )

/**
 * Unlike the other two bitmap font readers, no position is read; yAdj and glyph spacing come from
 * their plain fields.
 */
fun readData(op: DrawBitmapFontTextOnPath) =
    DrawBitmapFontTextOnPathData(op.mTextID, op.mFontID, op.mPathID, op.mStart, op.mEnd, op.mYAdj, op.mGlyphSpacing)
