package ee.alnera.composeai.rcembedded.player.modifier

import androidx.compose.foundation.gestures.TargetedFlingBehavior
import androidx.compose.foundation.gestures.snapping.SnapLayoutInfoProvider
import androidx.compose.foundation.gestures.snapping.rememberSnapFlingBehavior
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.remote.core.operations.TouchExpression
import androidx.compose.remote.core.operations.Utils
import androidx.compose.remote.core.operations.layout.modifiers.ScrollModifierOperation
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier

import ee.alnera.composeai.rcembedded.player.LocalRemoteContext
import ee.alnera.composeai.rcembedded.player.scrollPosition
import ee.alnera.composeai.rcembedded.player.touchStopMode
import ee.alnera.composeai.rcembedded.player.touchStopSpec

import kotlin.math.roundToInt

/**
 * Scrolling — applies a vertical or horizontal scroll backed by a remembered `ScrollState`.
 *
 * When `SCROLL_POSITION` is a variable, its id is extracted via `Utils.idFromNan` and the
 * current scroll offset is published into that id with `RemoteContext.overrideFloat`, so
 * the document can read the user's scroll position. A `TOUCH_EXPRESSION` in mode 3
 * (EVEN_NOTCHES) makes flings snap to evenly spaced notches across the scroll range.
 */
@Composable
fun Modifier.scroll(op: ScrollModifierOperation): Modifier {
  val remoteContext = LocalRemoteContext.current
  val scrollState = rememberScrollState()

  // Publish the user's scroll offset into the position id's float slot so the document sees it.
  val positionId =
    remember(op) { scrollPosition(op).let { raw -> if (Utils.isVariable(raw)) Utils.idFromNan(raw) else -1 } }
  // Only a positive id is published. A non-variable position yields -1 and skips the effect
  // entirely.
  if (positionId > 0) {
    // Keyed on the state and the id so that a new id restarts the collection. Every offset change
    // is then written as a float.
    LaunchedEffect(scrollState, positionId) {
      snapshotFlow { scrollState.value }
        .collect { offset -> remoteContext.overrideFloat(positionId, offset.toFloat()) }
    }
  }

  // Snap flings to `notches` evenly spaced stops when the op carries a TOUCH_EXPRESSION
  // in mode 3 (EVEN_NOTCHES); otherwise use the default fling.
  val notches = remember(op) { evenNotchCount(op) }
  val flingBehavior: TargetedFlingBehavior? =
    if (notches > 0) {
      val provider =
        remember(scrollState, notches) {
          object : SnapLayoutInfoProvider {
            override fun calculateSnapOffset(velocity: Float): Float {
              val max = scrollState.maxValue
              // With no scrollable range there is nothing to snap to, so no snap offset is
              // applied.
              if (max <= 0) return 0f
              // Example: maxValue 300 with 3 notches gives a step of 100, so the stops are 0, 100,
              // 200 and 300. At offset 140 the snap offset is 1 * 100 - 140 = -40.
              val step = max.toFloat() / notches
              if (step <= 0f) return 0f
              val current = scrollState.value.toFloat()
              // Offset from the current position to the nearest notch.
              return (current / step).roundToInt() * step - current
            }
          }
        }
      rememberSnapFlingBehavior(provider)
    } else null
  return if (op.isVerticalScroll) {
    verticalScroll(scrollState, flingBehavior = flingBehavior)
  } else {
    horizontalScroll(scrollState, flingBehavior = flingBehavior)
  }
}

/**
 * Returns the notch count from the first TOUCH_EXPRESSION in the op's list. It returns 0, meaning
 * no snapping, when there is no such expression, its stop mode is not 3, or it has no stop spec.
 */
private fun evenNotchCount(op: ScrollModifierOperation): Int {
  val touch = op.list.firstOrNull { it is TouchExpression } as? TouchExpression ?: return 0
  if (touchStopMode(touch) != 3) return 0
  val spec = touchStopSpec(touch) ?: return 0
  // The first spec value is truncated to an int. An empty spec or a negative count gives 0, which
  // also disables snapping.
  return spec.firstOrNull()?.toInt()?.coerceAtLeast(0) ?: 0
}
