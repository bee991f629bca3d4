/*
 * Maps remote height operations onto Compose height modifiers, converting pixel amounts to dp with
 * the current screen density; exact sizes and min/max ranges are handled by separate functions.
 */
package ee.alnera.composeai.rcembedded.player.modifier

import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.remote.core.operations.layout.modifiers.DimensionModifierOperation
import androidx.compose.remote.core.operations.layout.modifiers.HeightInModifierOperation
import androidx.compose.remote.core.operations.layout.modifiers.HeightModifierOperation
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import ee.alnera.composeai.rcembedded.player.dimensionRawValue
import ee.alnera.composeai.rcembedded.player.state.rememberRemoteFloatAsState

@Composable
internal fun Modifier.height(op: HeightModifierOperation): Modifier {
    val density = LocalDensity.current.density
    // EXACT values are pixels and are divided by density, while EXACT_DP values are already dp;
    // for example, raw 300 at density 2 gives 150.dp for EXACT and 300.dp for EXACT_DP. FILL fills
    // the parent height, and WRAP and any other type return the modifier unchanged.
    return when (op.type) {
        DimensionModifierOperation.Type.EXACT,
        DimensionModifierOperation.Type.EXACT_DP -> {
            val raw = rememberRemoteFloatAsState(op.dimensionRawValue()).value
            val dp = if (op.type == DimensionModifierOperation.Type.EXACT) raw / density else raw
            height(dp.dp)
        }
        DimensionModifierOperation.Type.FILL -> fillMaxHeight()
        DimensionModifierOperation.Type.WRAP -> this
        else -> this
    }
}

@Composable
internal fun Modifier.heightIn(op: HeightInModifierOperation): Modifier {
    val density = LocalDensity.current.density
    // Both bounds go through constraintPxToDp with the same density before being passed to
    // heightIn.
    val min = rememberRemoteFloatAsState(op.min).value.constraintPxToDp(density)
    val max = rememberRemoteFloatAsState(op.max).value.constraintPxToDp(density)
    return heightIn(min, max)
}
