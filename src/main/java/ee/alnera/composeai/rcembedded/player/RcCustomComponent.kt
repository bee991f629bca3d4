package ee.alnera.composeai.rcembedded.player

import androidx.compose.remote.core.RemoteContext
import androidx.compose.remote.core.operations.Utils
import androidx.compose.remote.core.operations.layout.managers.Custom
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.rememberUpdatedState

import ee.alnera.composeai.rcembedded.player.state.rememberRemoteFloatAsState
import ee.alnera.composeai.rcembedded.player.state.rememberRemoteIntAsState
import ee.alnera.composeai.rcembedded.player.state.rememberRemoteStringAsState

/**
 * A Custom layout as its plugin sees it: the resolved [config] and the [properties], read and written
 * through [remoteContext]. A property's value is a literal or a NaN-encoded variable id.
 */
class RcCustomComponent(
    val config: String,
    val componentId: Int,
    val properties: List<Custom.CustomProperty>,
    val remoteContext: RemoteContext,
) : RcCustomPropertyReader {
    private fun find(property: CustomPropertyKey) = properties.firstOrNull { it.mId == property.id }

    /** The variable id that [property] refers to, or null when it is missing or a literal. */
    private fun variableId(property: CustomPropertyKey): Int? =
        find(property)?.mValue?.takeIf { Utils.isVariable(it) }?.let { Utils.idFromNan(it) }

    override fun hasProperty(property: CustomPropertyKey): Boolean = find(property) != null

    @Composable
    override fun textState(property: StringProperty): State<String> =
        variableId(property)?.let { rememberRemoteStringAsState(it) } ?: rememberUpdatedState(property.default)

    @Composable
    override fun floatState(property: FloatProperty): State<Float> =
        rememberRemoteFloatAsState(find(property)?.mValue ?: property.default)

    @Composable
    override fun intState(property: IntProperty): State<Int> =
        variableId(property)?.let { rememberRemoteIntAsState(it) }
            ?: rememberUpdatedState(find(property)?.mValue?.toInt() ?: property.default)

    override fun returnTextHandler(property: TextReturnProperty): (String) -> Unit = { text ->
        variableId(property)?.let {
            remoteContext.overrideText(it, text)
            updateDocument()
        }
    }

    override fun returnFloatHandler(property: FloatReturnProperty): (Float) -> Unit = { value ->
        variableId(property)?.let {
            remoteContext.overrideFloat(it, value)
            updateDocument()
        }
    }

    /** Recomputes the document's values after a return value was written. */
    private fun updateDocument() {
        val graph = remoteContext as? GraphContext ?: return
        graph.document.updateVariablesReflection(graph, 0, graph.document.operationsReflection)
    }
}
