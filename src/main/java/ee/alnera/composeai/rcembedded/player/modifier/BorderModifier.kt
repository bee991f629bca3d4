/*
 * Builds a border modifier from a border operation. Width and corner radius are remote floats that
 * rawDimensionDp turns into dp, using the document's density behaviour and the current screen
 * density. Colour and shape complete the border. The operation's data is read once here and again
 * in getColor, and both reads go through reflection.
 */
package ee.alnera.composeai.rcembedded.player.modifier

import androidx.compose.foundation.border
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.remote.core.operations.layout.modifiers.BorderModifierOperation
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.platform.LocalDensity

import ee.alnera.composeai.rcembedded.player.LocalCoreDocument
import ee.alnera.composeai.rcembedded.player.rawDimensionDp
import ee.alnera.composeai.rcembedded.player.readDataReflection
import ee.alnera.composeai.rcembedded.player.state.rememberRemoteColorAsState
import ee.alnera.composeai.rcembedded.player.state.rememberRemoteFloatAsState

/**
 * When no colour id is set, the r, g, b and a fields are used as literal channel values. This
 * differs from the background operation, where each channel is a remote id.
 */
@Composable
private fun BorderModifierOperation.getColor(): Color {
    val data = readDataReflection()
    return if (data.useColorId) {
        rememberRemoteColorAsState(data.colorId).value
    } else {
        Color(data.r, data.g, data.b, data.a)
    }
}

@Composable
fun Modifier.border(op: BorderModifierOperation): Modifier {
    // Screen density and the document's density behaviour are both passed to rawDimensionDp for
    // width and radius.
    val density = LocalDensity.current.density
    val densityBehavior = LocalCoreDocument.current.densityBehavior
    val data = op.readDataReflection()
    val borderWidth = rememberRemoteFloatAsState(data.borderWidth).value
    // The corner radius is observed for every shapeType, but only the rounded-corner branch uses
    // it.
    val roundedCorner = rememberRemoteFloatAsState(data.roundedCorner).value
    // 0 gives a rectangle and 1 a circle. Any other value gives rounded corners with the converted
    // radius.
    val shape: Shape = when (data.shapeType) {
        0 -> RectangleShape
        1 -> CircleShape
        else -> RoundedCornerShape(
            rawDimensionDp(roundedCorner, densityBehavior, density)
        )
    }
    return border(
        rawDimensionDp(borderWidth, densityBehavior, density),
        op.getColor(),
        shape
    )
}
