package ee.alnera.composeai.rcembedded.player

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.remote.core.operations.layout.managers.Custom
import androidx.compose.ui.Modifier
import ee.alnera.composeai.rcembedded.player.state.rememberRemoteStringAsState

/**
 * Registry of embedder-provided custom-component renderers. Null when none is provided.
 */
val LocalRcCustomPlugins = compositionLocalOf<CustomPluginRegistry?> { null }

/**
 * Renders a [Custom] node through the embedder's [CustomPluginRegistry], inside a Box carrying
 * [modifier]. Nothing is rendered when no registry is provided.
 */
@Composable
fun RcPlayerCustom(layout: Custom, modifier: Modifier) {
    val remoteContext = LocalRemoteContext.current
    val customPlugins = LocalRcCustomPlugins.current
    val data = readData(layout)
    // A configId other than -1 refers to a remote string; otherwise the raw config string is used.
    val config =
        if (data.configId != -1) {
            rememberRemoteStringAsState(data.configId).value
        } else {
            data.config ?: ""
        }
    // Only the List type is checked at runtime; a null or non-List value becomes an empty property
    // list.
    @Suppress("UNCHECKED_CAST")
    val properties = (data.properties as? List<Custom.CustomProperty>) ?: emptyList()
    Box(modifier) {
        val context =
            RcCustomComponent(
                config = config,
                componentId = layout.componentId,
                properties = properties,
                remoteContext = remoteContext,
            )
        // The Box already applies modifier, so the plugin gets a plain Modifier; with no registry
        // the Box stays empty.
        customPlugins?.Render(context, Modifier)
    }
}

/**
 * Data types 1 and 3 count as float, 2 and 4 as string; any other type is neither.
 */
internal val Custom.CustomProperty.isFloat: Boolean get() = mDataType == 1 || mDataType == 3

internal val Custom.CustomProperty.isString: Boolean get() = mDataType == 2 || mDataType == 4
