/*
 * Renders a remote document in Compose in one of two ways: by replaying its raw draw operations on
 * one Canvas, or by turning its layout component tree into composables.
 * RcPlayerRootLayoutComponent sizes the root component, refreshes its variables and passes it to
 * RcPlayerChildren. RcPlayerChildren calls RcPlayerComponent for each child, and RcPlayerComponent
 * picks a layout composable by component type; those composables can recurse back through these
 * functions. The document, remote context, graph and value maps are read from composition locals,
 * so callers must provide them. Components that have size feedback ops write their measured width
 * or height into shared value states.
 */
package ee.alnera.composeai.rcembedded.player

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.remote.core.operations.layout.LayoutComponent
import androidx.compose.remote.core.operations.layout.Component
import androidx.compose.remote.core.operations.layout.managers.BoxLayout
import androidx.compose.remote.core.operations.layout.managers.CanvasLayout
import androidx.compose.remote.core.operations.layout.managers.ColumnLayout
import androidx.compose.remote.core.operations.layout.managers.CoreText
import androidx.compose.remote.core.operations.layout.managers.Custom
import androidx.compose.remote.core.operations.layout.managers.FitBoxLayout
import androidx.compose.remote.core.operations.layout.managers.FlowLayout
import androidx.compose.remote.core.operations.layout.managers.ImageLayout
import androidx.compose.remote.core.operations.layout.managers.RowLayout
import androidx.compose.remote.core.operations.layout.managers.StateLayout
import androidx.compose.remote.core.operations.layout.managers.TextLayout
import androidx.compose.remote.core.operations.layout.modifiers.ComponentVisibilityOperation
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.util.fastForEach
import kotlin.math.abs

import ee.alnera.composeai.rcembedded.player.layout.RcPlayerBox
import ee.alnera.composeai.rcembedded.player.layout.RcPlayerColumn
import ee.alnera.composeai.rcembedded.player.layout.RcPlayerFitBoxLayout
import ee.alnera.composeai.rcembedded.player.layout.RcPlayerFlowRow
import ee.alnera.composeai.rcembedded.player.layout.RcPlayerImageLayout
import ee.alnera.composeai.rcembedded.player.layout.RcPlayerRow
import ee.alnera.composeai.rcembedded.player.layout.RcPlayerStateLayout
import ee.alnera.composeai.rcembedded.player.state.rememberRemoteIntAsState

/**
 * Draws the whole document by executing its operation list directly, without building any layout
 * composables.
 */
@Composable
fun RcPlayerRawDocument(
    size: IntSize,
) {
    val document = LocalCoreDocument.current
    val remoteContext = LocalRemoteContext.current
    val graph = LocalGraphContext.current
    val textMeasurer = rememberTextMeasurer()

    // The document size is written inside the draw block, so it is set again on each draw before
    // any operation runs.
    Canvas(modifier = Modifier.fillMaxSize()) {
        document.width = size.width
        document.height = size.height
        executeOperations(
            document.operationsReflection,
            remoteContext,
            textMeasurer,
            graph = graph,
        )
    }
}

@Composable
fun RcPlayerRootLayoutComponent(
    size: IntSize,
) {
    val document = LocalCoreDocument.current
    // The document must have a root layout component; if it is null, the non-null assertion
    // throws.
    val root = document.rootLayoutComponent!!
    val remoteContext = LocalRemoteContext.current
    root.width = size.width
    root.height = size.height
    // Width and height are set before the variables are updated from the remote context, and all
    // three steps run again on every recomposition.
    root.updateVariables(remoteContext)

    RcPlayerChildren(layout = root)
}

@Composable
fun RcPlayerComponent(component: Component, modifier: Modifier = Modifier) {
    // Only layout components are rendered; anything else is reported and skipped.
    if (component is LayoutComponent) {
        // Apply optional component modifiers
        val componentValueMap = LocalComponentValueMap.current
        val componentValueStateMap = LocalComponentValueStateMap.current
        val componentModifiers = component.componentModifiers
        // Only the first visibility operation in the modifier list is used.
        val visibilityOp =
            componentModifiers.list
                .firstOrNull { it is ComponentVisibilityOperation }
                    as? ComponentVisibilityOperation
        if (visibilityOp != null) {
            // Visibility is read as a remote int state keyed by the operation's id. A value of 0
            // returns early, so neither the modifiers nor the size feedback are applied.
            val visible by rememberRemoteIntAsState(getVisibilityIdReflection(visibilityOp))
            if (visible == 0) return
        }
        // The component's own modifiers come first and the caller's modifier is chained after
        // them.
        val computedModifier = componentModifiers.toModifier(component.drawContentOperationsListReflection) then modifier

        // Measure the composable and write its dimensions into the linked value states.
        // Size feedback ops are looked up by component id.
        val sizeFeedbackOps = componentValueMap[component.id]
        val modifierWithSizeFeedback =
            if (!sizeFeedbackOps.isNullOrEmpty()) {
                // The callback is remembered against the feedback list and the state map, so it is
                // rebuilt only when one of them changes.
                val onSize =
                    remember(sizeFeedbackOps, componentValueStateMap) {
                        { sz: IntSize ->
                            for (cvo in sizeFeedbackOps) {
                                // A feedback op with no matching state is skipped, not treated as
                                // an error.
                                val state = componentValueStateMap[cvo.valueId] ?: continue
                                val w = sz.width.toFloat()
                                val h = sz.height.toFloat()
                                // Type 0 tracks the width, type 1 the height.
                                // Only changes above 2px are written back.
                                if (cvo.type == 0 && abs(w - state.value) > 2f) {
                                    // For example, a stored width of 98 and a measured width of
                                    // 100 differ by 2, so nothing is written; a measured width of
                                    // 101 differs by 3 and is stored.
                                    state.value = w
                                } else if (cvo.type == 1 && abs(h - state.value) > 2f) {
                                    // Ops whose type is neither 0 nor 1 write nothing.
                                    state.value = h
                                }
                            }
                        }
                    }
                // onSizeChanged sits outside the computed modifier, so the reported size includes
                // any space the component's own modifiers add.
                Modifier.onSizeChanged(onSize) then computedModifier
            } else {
                computedModifier
            }
        // Branches are tested in order and the first match wins. CoreText and TextLayout both
        // render through RcPlayerText.
        when (component) {
            is CanvasLayout ->
                RcPlayerCanvas(component, modifierWithSizeFeedback)
            is ColumnLayout ->
                RcPlayerColumn(component, modifierWithSizeFeedback)
            is FlowLayout ->
                RcPlayerFlowRow(
                    component,
                    modifierWithSizeFeedback,
                )
            is RowLayout ->
                RcPlayerRow(component, modifierWithSizeFeedback)
            is CoreText ->
                RcPlayerText(component, modifierWithSizeFeedback)
            is TextLayout ->
                RcPlayerText(component, modifierWithSizeFeedback)
            is FitBoxLayout ->
                RcPlayerFitBoxLayout(component, modifierWithSizeFeedback)

            // State system
            is StateLayout ->
                RcPlayerStateLayout(component, modifierWithSizeFeedback)

            // Image
            is ImageLayout ->
                RcPlayerImageLayout(component, modifierWithSizeFeedback)

            // Custom composables
            is Custom ->
                RcPlayerCustom(component, modifierWithSizeFeedback)
            is BoxLayout ->
                RcPlayerBox(component, modifierWithSizeFeedback)

            else ->
                println("Warning: unsupported layout component ${component::class.java.simpleName}; rendering nothing")
        }
    } else {
        // A component that is not a layout component only logs a warning and adds nothing to the
        // composition.
        println("Warning: unsupported component ${component::class.java.simpleName}; rendering nothing")
    }
}

@Composable
fun RcPlayerChildren(
    layout: Component,
    modifierProvider: @Composable (Component) -> Modifier = { Modifier },
) {
    if (layout is LayoutComponent) {
        // Children render in list order, and each one gets the modifier that modifierProvider
        // returns for it.
        layout.childrenComponents.fastForEach { component ->
            RcPlayerComponent(component, modifierProvider(component))
        }
    } else {
        // Fallback: gather children once per layout via getComponents
        val list = remember(layout) {
            // The gathered list is remembered per layout instance, so components added to the same
            // layout later are not picked up.
            val out = ArrayList<Component>()
            layout.getComponents(out)
            out
        }
        // Children in this fallback path get no modifier from modifierProvider.
        list.fastForEach { component ->
            RcPlayerComponent(component)
        }
    }
}
