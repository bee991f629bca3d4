/*
 * Turns a remote graphics-layer operation into a Compose graphicsLayer modifier. Ten of the
 * operation's values are picked by index, and each is resolved to a Float through
 * rememberRemoteFloatAsState. They are captured in a layer block that is rebuilt only when a
 * resolved value changes, and the block copies them onto the GraphicsLayerScope.
 */
package ee.alnera.composeai.rcembedded.player.modifier

import androidx.compose.remote.core.operations.layout.modifiers.GraphicsLayerModifierOperation
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.graphicsLayer
import ee.alnera.composeai.rcembedded.player.getValuesReflection
import ee.alnera.composeai.rcembedded.player.state.rememberRemoteFloatAsState

@Composable
internal fun Modifier.graphicsLayer(op: GraphicsLayerModifierOperation): Modifier {
    // Layer attributes are read by their index in the operation's value list.
    val v = getValuesReflection(op)
    val scaleX = rememberRemoteFloatAsState(v[0].value).value
    val scaleY = rememberRemoteFloatAsState(v[1].value).value
    // The index decides the attribute, not the order of these declarations: alpha comes from index
    // 11 although it is declared third.
    val alpha = rememberRemoteFloatAsState(v[11].value).value
    val translationX = rememberRemoteFloatAsState(v[7].value).value
    val translationY = rememberRemoteFloatAsState(v[8].value).value
    val shadowElevation = rememberRemoteFloatAsState(v[10].value).value
    val rotationX = rememberRemoteFloatAsState(v[2].value).value
    val rotationY = rememberRemoteFloatAsState(v[3].value).value
    val rotationZ = rememberRemoteFloatAsState(v[4].value).value
    val cameraDistance = rememberRemoteFloatAsState(v[12].value).value
    // Keying remember on all ten values keeps the same lambda across recompositions while the
    // values are unchanged. As soon as any one changes, a new lambda with fresh captures is made.
    // A missing key would leave that attribute stuck at its first value.
    val block = remember(
        scaleX,
        scaleY,
        alpha,
        translationX,
        translationY,
        shadowElevation,
        rotationX,
        rotationY,
        rotationZ,
        cameraDistance,
    ) {
        {
            graphicsLayerScope: GraphicsLayerScope ->
            graphicsLayerScope.scaleX = scaleX
            graphicsLayerScope.scaleY = scaleY
            graphicsLayerScope.alpha = alpha
            graphicsLayerScope.translationX = translationX
            graphicsLayerScope.translationY = translationY
            graphicsLayerScope.shadowElevation = shadowElevation
            graphicsLayerScope.rotationX = rotationX
            graphicsLayerScope.rotationY = rotationY
            graphicsLayerScope.rotationZ = rotationZ
            graphicsLayerScope.cameraDistance = cameraDistance
        }
    }
    return graphicsLayer(block)
}
