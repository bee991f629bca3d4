/*
 * Applies a remote offset operation as a Compose offset, reading x and y as pixels and converting
 * them to dp.
 */
package ee.alnera.composeai.rcembedded.player.modifier

import androidx.compose.foundation.layout.offset
import androidx.compose.remote.core.operations.layout.modifiers.OffsetModifierOperation
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import ee.alnera.composeai.rcembedded.player.state.rememberRemoteFloatAsState

@Composable
internal fun Modifier.offset(op: OffsetModifierOperation): Modifier {
    val x = rememberRemoteFloatAsState(op.x).value
    val y = rememberRemoteFloatAsState(op.y).value
    // Dividing by density turns pixels into dp: an x of 40 at density 2 gives an offset of 20.dp.
    return offset(
        (x / LocalDensity.current.density).dp,
        (y / LocalDensity.current.density).dp,
    )
}
