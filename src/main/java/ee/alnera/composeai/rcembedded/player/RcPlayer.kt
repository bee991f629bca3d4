/*
 * Sets up playback of a remote document. RcPlayer makes one GraphContext per document and gathers
 * every ComponentValue op, including ones nested in containers, into lists by component id. It
 * gives each value id a writable SizeValueState, and all of these reach the layout players through
 * composition locals. Writing a SizeValueState overrides that float in the context and re-runs the
 * document's variable update, which bumps the context's version so readers follow.
 */
package ee.alnera.composeai.rcembedded.player

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.remote.core.CoreDocument
import androidx.compose.remote.core.Operation
import androidx.compose.remote.core.operations.ComponentValue
import androidx.compose.remote.core.operations.layout.Container
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.IntSize

/**
 * Plays [document]: creates its [GraphContext], provides the player's locals and plays the root
 * layout when the document has one, else its raw draw operations, at the size the constraints give.
 */
@Composable
fun RcPlayer(
    document: CoreDocument,
    modifier: Modifier = Modifier,
    customPlugins: CustomPluginRegistry? = null,
    onAction: (Int, Any?) -> Unit = { _, _ -> },
    onNamedAction: (String, Any?) -> Unit = { _, _ -> },
) {
    // Keyed on the document, so a new document gets a new context, which registers itself with the
    // document in its init.
    val graph = remember(document) { GraphContext(document) }
    val valueMap = remember(document) {
        ArrayList<ComponentValue>().also { collectComponentValues(document.operations, it) }.groupBy { it.componentId }
    }
    // Keyed on graph, which is itself keyed on the document; if two ops share a value id,
    // associate keeps the state of the last one.
    val stateMap = remember(graph) {
        valueMap.values.flatten().associate { it.valueId to SizeValueState(graph, it.valueId) }
    }
    CompositionLocalProvider(
        LocalCoreDocument provides document,
        LocalRemoteContext provides graph,
        LocalGraphContext provides graph,
        LocalComponentValueMap provides valueMap,
        LocalComponentValueStateMap provides stateMap,
        LocalRemoteActionHandler provides onAction,
        LocalRemoteNamedActionHandler provides onNamedAction,
        LocalRcCustomPlugins provides customPlugins,
    ) {
        BoxWithConstraints(modifier) {
            // An unbounded axis falls back to the document's size: a bounded width of 400 with an
            // unbounded height and a document height of 300 gives IntSize(400, 300).
            val size = IntSize(
                if (constraints.hasBoundedWidth) constraints.maxWidth else document.width,
                if (constraints.hasBoundedHeight) constraints.maxHeight else document.height,
            )
            if (document.rootLayoutComponent != null) {
                RcPlayerRootLayoutComponent(size)
            } else {
                RcPlayerRawDocument(size)
            }
        }
    }
}

/**
 * Depth-first in document order, descending into each Container's list so nested ComponentValue
 * ops are found too.
 */
private fun collectComponentValues(ops: List<Operation>, out: ArrayList<ComponentValue>) {
    for (op in ops) {
        if (op is ComponentValue) out.add(op)
        if (op is Container) collectComponentValues(op.list, out)
    }
}

/** A measured size: writing it overrides the remote float and updates the document's values. */
private class SizeValueState(private val graph: GraphContext, private val id: Int) : MutableState<Float> {
    private val state = mutableFloatStateOf(graph.getFloat(id))

    override var value: Float
        get() = state.floatValue
        set(v) {
            state.floatValue = v
            graph.overrideFloat(id, v)
            // Re-runs the update so values derived from the overridden float are recomputed; it
            // also invalidates the context.
            graph.document.updateVariablesReflection(graph, 0, graph.document.operationsReflection)
        }

    override fun component1() = value

    override fun component2(): (Float) -> Unit = { value = it }
}
