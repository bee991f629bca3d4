/*
 * Converts a background operation into a Compose background modifier. The operation's data is read
 * by reflection, the colour comes from remote state, and shapeType picks the shape. Each remote
 * value is observed as state, so a change to any of them recomposes the caller with the new
 * colour.
 */
package ee.alnera.composeai.rcembedded.player.modifier

import androidx.compose.foundation.background
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.remote.core.operations.layout.modifiers.BackgroundModifierOperation
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape

import ee.alnera.composeai.rcembedded.player.readDataReflection
import ee.alnera.composeai.rcembedded.player.state.rememberRemoteColorAsState
import ee.alnera.composeai.rcembedded.player.state.rememberRemoteFloatAsState

@Composable
fun Modifier.background(op: BackgroundModifierOperation): Modifier {
    val data = op.readDataReflection()
    // With useColorId set, only the colour id is observed. Otherwise each of the four channels is
    // a separate remote float id.
    val color = if (data.useColorId) {
        rememberRemoteColorAsState(data.colorId).value
    } else {
        // The float Color constructor takes red, green, blue and alpha, in that order.
        Color(
            rememberRemoteFloatAsState(data.rId).value,
            rememberRemoteFloatAsState(data.gId).value,
            rememberRemoteFloatAsState(data.bId).value,
            rememberRemoteFloatAsState(data.aId).value
        )
    }
    // Only 0 and 1 are mapped. Any other shapeType also falls back to a rectangle.
    val shape = when (data.shapeType) {
        0 -> RectangleShape
        1 -> CircleShape
        else -> RectangleShape
    }
    return background(color, shape)
}
