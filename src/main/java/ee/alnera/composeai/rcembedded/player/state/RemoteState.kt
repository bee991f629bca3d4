package ee.alnera.composeai.rcembedded.player.state

import androidx.compose.remote.core.operations.Utils
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import ee.alnera.composeai.rcembedded.player.LocalRemoteContext

/** The remote integer [id], following its changes. */
@Composable
fun rememberRemoteIntAsState(id: Int): State<Int> {
    val context = LocalRemoteContext.current
    return remember(id, context) { derivedStateOf { context.getInteger(id) } }
}

/** [value] itself, or the remote float it encodes as a NaN variable, following its changes. */
@Composable
fun rememberRemoteFloatAsState(value: Float): State<Float> {
    val context = LocalRemoteContext.current
    return remember(value.toRawBits(), context) {
        derivedStateOf { if (Utils.isVariable(value)) context.getFloat(Utils.idFromNan(value)) else value }
    }
}

/** The remote text [id] ("" when missing), following its changes. */
@Composable
fun rememberRemoteStringAsState(id: Int): State<String> {
    val context = LocalRemoteContext.current
    return remember(id, context) { derivedStateOf { context.getText(id) ?: "" } }
}

/** The remote colour [id], following its changes. */
@Composable
fun rememberRemoteColorAsState(id: Int): State<Color> {
    val context = LocalRemoteContext.current
    return remember(id, context) { derivedStateOf { Color(context.getColor(id)) } }
}
