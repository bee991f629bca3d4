/*
 * Turns remote modifier operations into Compose modifiers. Any float that may be a NaN-encoded
 * variable goes through rememberRemoteFloatAsState. Because of that, padding, corner radii and
 * z-index follow later changes to those variables. Px values become dp through the document's
 * density behaviour. Functions that read state or composition locals are @Composable, while the
 * plain clip is not.
 */
package ee.alnera.composeai.rcembedded.player.modifier

import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.indication
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.remote.core.operations.layout.modifiers.ClipRectModifierOperation
import androidx.compose.remote.core.operations.layout.modifiers.PaddingModifierOperation
import androidx.compose.remote.core.operations.layout.modifiers.RippleModifierOperation
import androidx.compose.remote.core.operations.layout.modifiers.RoundedClipRectModifierOperation
import androidx.compose.remote.core.operations.layout.modifiers.ZIndexModifierOperation
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.zIndex

import ee.alnera.composeai.rcembedded.player.LocalCoreDocument
import ee.alnera.composeai.rcembedded.player.rawDimensionDp
import ee.alnera.composeai.rcembedded.player.state.rememberRemoteFloatAsState

/** A remote px value as dp, by the document's density behavior. */
@Composable
private fun remoteDp(value: Float): Dp =
    rawDimensionDp(
        rememberRemoteFloatAsState(value).value,
        LocalCoreDocument.current.densityBehavior,
        LocalDensity.current.density,
    )

/**
 * Each side is resolved separately, so any side can be a variable. Left and right are passed as
 * start and end.
 */
@Composable
internal fun Modifier.padding(op: PaddingModifierOperation): Modifier =
    padding(remoteDp(op.left), remoteDp(op.top), remoteDp(op.right), remoteDp(op.bottom))

/**
 * Clips to the component's bounds, whatever the operation holds.
 */
internal fun Modifier.clipRect(op: ClipRectModifierOperation): Modifier = clipToBounds()

/** Clips to a rectangle with the operation's corner radii; [align] tells that it follows the draw-content point. */
@Composable
internal fun Modifier.roundedClipRect(op: RoundedClipRectModifierOperation, align: Boolean): Modifier =
    clip(RoundedCornerShape(remoteDp(op.topStart), remoteDp(op.topEnd), remoteDp(op.bottomEnd), remoteDp(op.bottomStart)))

/**
 * The z-index is read as a remote float, so changing its variable reorders this component among
 * its siblings.
 */
@Composable
internal fun Modifier.zIndex(op: ZIndexModifierOperation): Modifier = zIndex(rememberRemoteFloatAsState(op.value).value)

/** Shows press feedback (the platform's indication) while a pointer is down, without consuming it. */
@Composable
internal fun Modifier.ripple(op: RippleModifierOperation): Modifier {
    // Remembered so that the same source survives recomposition. Because pointerInput is keyed on
    // it, the gesture loop is not restarted either.
    val interactions = remember { MutableInteractionSource() }
    return indication(interactions, LocalIndication.current)
        .pointerInput(interactions) {
            awaitEachGesture {
                // requireUnconsumed = false lets the press show even when another handler, such as
                // a click modifier, has already consumed the down.
                val press = PressInteraction.Press(awaitFirstDown(requireUnconsumed = false).position)
                interactions.tryEmit(press)
                // Returns on an up or on cancellation. A Release is sent in both cases, so the
                // indication never stays pressed.
                waitForUpOrCancellation()
                interactions.tryEmit(PressInteraction.Release(press))
            }
        }
}
