/*
 * Maps width and dimension-constraint operations onto Compose layout modifiers, reading each
 * operation's float values through rememberRemoteFloatAsState so the modifier follows the value
 * that state holds. Pixel inputs are divided by the current density to get dp. Constraint bounds
 * go through constraintPxToDp, where -1 marks an open side. dimensionConstraints picks width or
 * height from the operation's type code.
 */
package ee.alnera.composeai.rcembedded.player.modifier

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.remote.core.operations.layout.modifiers.DimensionConstraintsModifierOperation
import androidx.compose.remote.core.operations.layout.modifiers.DimensionModifierOperation
import androidx.compose.remote.core.operations.layout.modifiers.WidthInModifierOperation
import androidx.compose.remote.core.operations.layout.modifiers.WidthModifierOperation
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import ee.alnera.composeai.rcembedded.player.dimensionConstraintsType
import ee.alnera.composeai.rcembedded.player.dimensionRawValue
import ee.alnera.composeai.rcembedded.player.state.rememberRemoteFloatAsState

/**
 * Width — `EXACT` values are pixels converted with the current density, `EXACT_DP` values
 * are already dp; `FILL` fills the max width and `WRAP` leaves the modifier unchanged.
 */
@Composable
fun Modifier.width(op: WidthModifierOperation): Modifier {
  // Density is pixels per dp, so dividing a pixel value by it gives dp; at density 2, 200px
  // becomes 100dp.
  val density = LocalDensity.current.density
  return when (op.type) {
    DimensionModifierOperation.Type.EXACT,
    DimensionModifierOperation.Type.EXACT_DP -> {
      val resolved = rememberRemoteFloatAsState(op.dimensionRawValue()).value
      // Only EXACT is divided by density; for EXACT_DP a resolved 48 stays 48dp.
      val widthDp = if (op.type == DimensionModifierOperation.Type.EXACT) resolved / density else resolved
      width(widthDp.dp)
    }
    DimensionModifierOperation.Type.FILL -> fillMaxWidth()
    DimensionModifierOperation.Type.WRAP -> this
    else -> this
  }
}

@Composable
fun Modifier.widthIn(op: WidthInModifierOperation): Modifier {
  val density = LocalDensity.current.density
  // Each bound is converted on its own, so one side can be unspecified while the other is set.
  val minDp = rememberRemoteFloatAsState(op.min).value.constraintPxToDp(density)
  val maxDp = rememberRemoteFloatAsState(op.max).value.constraintPxToDp(density)
  // With min 100px, max -1 and density 2, this becomes widthIn(50.dp, Dp.Unspecified), so there is
  // no upper limit.
  return widthIn(min = minDp, max = maxDp)
}

/** Converts a constraint bound in pixels to dp; `-1f` marks an unset bound and maps to [Dp.Unspecified]. */
fun Float.constraintPxToDp(density: Float): Dp =
  if (this == -1f) Dp.Unspecified else (this / density).dp

@Composable
fun Modifier.dimensionConstraints(op: DimensionConstraintsModifierOperation): Modifier {
  val density = LocalDensity.current.density
  // The bounds are converted the same way as in widthIn before the type code picks width or
  // height.
  val minDp = rememberRemoteFloatAsState(op.min).value.constraintPxToDp(density)
  val maxDp = rememberRemoteFloatAsState(op.max).value.constraintPxToDp(density)
  // Types 0 and 2 constrain the width, 1 and 3 the height.
  return when (dimensionConstraintsType(op)) {
    0,
    2 -> widthIn(min = minDp, max = maxDp)
    1,
    3 -> heightIn(min = minDp, max = maxDp)
    else -> this
  }
}
