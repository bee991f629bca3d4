/*
 * Turns a remote document's ComponentModifiers list into one Compose Modifier chain, extending the
 * chain entry by entry in list order through per-operation extension helpers. toModifier is the
 * entry point; the private visible and semantics helpers read remote int and string state, so
 * they, like toModifier, must run during composition. An optional list of draw operations is
 * inserted at the DrawContentOperation's place in the chain, or appended after the last entry when
 * no such operation is present. Operation types that have no branch are logged and skipped, so an
 * unfamiliar entry never aborts the conversion.
 */
package ee.alnera.composeai.rcembedded.player

import androidx.compose.remote.core.Operation
import androidx.compose.remote.core.operations.layout.ClickModifierOperation
import androidx.compose.remote.core.operations.layout.modifiers.AlignByModifierOperation
import androidx.compose.remote.core.operations.layout.modifiers.BackgroundModifierOperation
import androidx.compose.remote.core.operations.layout.modifiers.BorderModifierOperation
import androidx.compose.remote.core.operations.layout.modifiers.ClipRectModifierOperation
import androidx.compose.remote.core.operations.layout.modifiers.CollapsiblePriorityModifierOperation
import androidx.compose.remote.core.operations.layout.modifiers.ComponentModifiers
import androidx.compose.remote.core.operations.layout.modifiers.ComponentVisibilityOperation
import androidx.compose.remote.core.operations.layout.modifiers.DimensionConstraintsModifierOperation
import androidx.compose.remote.core.operations.layout.modifiers.DrawContentOperation
import androidx.compose.remote.core.operations.layout.modifiers.GraphicsLayerModifierOperation
import androidx.compose.remote.core.operations.layout.modifiers.HeightInModifierOperation
import androidx.compose.remote.core.operations.layout.modifiers.HeightModifierOperation
import androidx.compose.remote.core.operations.layout.modifiers.LayoutComputeOperation
import androidx.compose.remote.core.operations.layout.modifiers.MarqueeModifierOperation
import androidx.compose.remote.core.operations.layout.modifiers.OffsetModifierOperation
import androidx.compose.remote.core.operations.layout.modifiers.PaddingModifierOperation
import androidx.compose.remote.core.operations.layout.modifiers.RippleModifierOperation
import androidx.compose.remote.core.operations.layout.modifiers.RoundedClipRectModifierOperation
import androidx.compose.remote.core.operations.layout.modifiers.ScrollModifierOperation
import androidx.compose.remote.core.operations.layout.modifiers.WidthInModifierOperation
import androidx.compose.remote.core.operations.layout.modifiers.WidthModifierOperation
import androidx.compose.remote.core.operations.layout.modifiers.ZIndexModifierOperation
import androidx.compose.remote.core.semantics.AccessibleComponent
import androidx.compose.remote.core.semantics.CoreSemantics
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.layout
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.text
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.rememberTextMeasurer

import ee.alnera.composeai.rcembedded.player.modifier.background
import ee.alnera.composeai.rcembedded.player.modifier.border
import ee.alnera.composeai.rcembedded.player.modifier.click
import ee.alnera.composeai.rcembedded.player.modifier.clipRect
import ee.alnera.composeai.rcembedded.player.modifier.roundedClipRect
import ee.alnera.composeai.rcembedded.player.modifier.graphicsLayer
import ee.alnera.composeai.rcembedded.player.modifier.heightIn
import ee.alnera.composeai.rcembedded.player.modifier.height
import ee.alnera.composeai.rcembedded.player.modifier.marquee
import ee.alnera.composeai.rcembedded.player.modifier.offset
import ee.alnera.composeai.rcembedded.player.modifier.padding
import ee.alnera.composeai.rcembedded.player.modifier.ripple
import ee.alnera.composeai.rcembedded.player.modifier.scroll
import ee.alnera.composeai.rcembedded.player.modifier.width
import ee.alnera.composeai.rcembedded.player.modifier.widthIn
import ee.alnera.composeai.rcembedded.player.modifier.dimensionConstraints
import ee.alnera.composeai.rcembedded.player.modifier.zIndex
import ee.alnera.composeai.rcembedded.player.state.rememberRemoteIntAsState
import ee.alnera.composeai.rcembedded.player.state.rememberRemoteStringAsState

// ═══════════════════════════════════════════════════════════════════════════════
// ComponentModifiers → Compose Modifier conversion
// ═══════════════════════════════════════════════════════════════════════════════

/**
 * Converts a [ComponentModifiers] collection to Compose [Modifier].
 *
 * @param drawOpsList Optional draw ops list. It is drawn at the position of the
 *   [DrawContentOperation], or at the end of the chain when there is none.
 */
@Composable
fun ComponentModifiers.toModifier(
    drawOpsList: List<Operation>? = null
): Modifier {
    // The chain starts empty and every branch returns the chain built so far with at most one step
    // added, so the final chain follows the list order and earlier entries sit further out.
    var modifier: Modifier = Modifier
    // The measurer is remembered here, once per call, so both draw blocks below share one instance
    // and their remember keys stay stable across recompositions.
    val textMeasurer = rememberTextMeasurer()
    // Records whether a DrawContentOperation has been passed; rounded clips after it get align =
    // true, and the trailing fallback only runs while this is still false.
    var drawContentProcessed = false

    for (mod in list) {
        modifier =
            when (mod) {
                is PaddingModifierOperation -> modifier.padding(mod)
                is WidthModifierOperation -> modifier.width(mod)
                is HeightModifierOperation -> modifier.height(mod)
                is BorderModifierOperation -> modifier.border(mod)
                is BackgroundModifierOperation -> modifier.background(mod)
                is OffsetModifierOperation -> modifier.offset(mod)
                is ClipRectModifierOperation -> modifier.clipRect(mod)
                is RoundedClipRectModifierOperation ->
                    modifier.roundedClipRect(mod, align = drawContentProcessed)
                is ZIndexModifierOperation -> modifier.zIndex(mod)
                is GraphicsLayerModifierOperation -> modifier.graphicsLayer(mod)
                is RippleModifierOperation -> modifier.ripple(mod)
                is ScrollModifierOperation -> modifier.scroll(mod)
                is WidthInModifierOperation -> modifier.widthIn(mod)
                is HeightInModifierOperation -> modifier.heightIn(mod)
                is DimensionConstraintsModifierOperation -> modifier.dimensionConstraints(mod)
                is ClickModifierOperation -> modifier.click(mod)
                is ComponentVisibilityOperation -> modifier.visible(mod)
                is MarqueeModifierOperation -> modifier.marquee(mod)
                is CoreSemantics -> modifier.semantics(mod)
                is DrawContentOperation -> {
                    // Set before the null check so that later rounded clips see align = true even
                    // when there are no draw ops to insert.
                    drawContentProcessed = true
                    if (drawOpsList != null) {
                        // The remote context and graph are read from composition locals and passed
                        // to executeOperations together with the ops.
                        val rc = LocalRemoteContext.current
                        val graph = LocalGraphContext.current
                        // Keyed on the ops list, context, measurer and graph, so a new lambda is
                        // built only when one of them changes and drawWithContent otherwise keeps
                        // the same block.
                        val drawBlock: ContentDrawScope.() -> Unit =
                            remember(drawOpsList, rc, textMeasurer, graph) {
                                {
                                    // A fresh ComposeLocalPaint is made on every draw pass, and
                                    // the callback passed here is the only way the ops can draw
                                    // the component's own content.
                                    executeOperations(
                                        drawOpsList,
                                        rc,
                                        textMeasurer,
                                        ComposeLocalPaint(),
                                        { drawContent() },
                                        graph,
                                    )
                                }
                            }
                        modifier.drawWithContent(drawBlock)
                    } else {
                        // Without draw ops the marker adds nothing and the chain passes through
                        // unchanged.
                        modifier
                    }
                }
                is AlignByModifierOperation -> modifier
                is CollapsiblePriorityModifierOperation -> modifier
                is LayoutComputeOperation -> modifier // No-op
                else -> {
                    // Any other type is printed to standard output and skipped, leaving the chain
                    // as it was.
                    println("Warning: Unsupported modifier $mod")
                    modifier
                }
            }
    }

    // If there are draw ops and DrawContentOperation wasn't processed, apply
    // them to the modifier chain directly
    if (drawOpsList != null && !drawContentProcessed) {
        // Fallback for ops given without a DrawContentOperation: the same draw block is built and
        // appended after every listed modifier.
        val rc = LocalRemoteContext.current
        val graph = LocalGraphContext.current
        val drawBlock: ContentDrawScope.() -> Unit =
            remember(drawOpsList, rc, textMeasurer, graph) {
                {
                    executeOperations(
                        drawOpsList,
                        rc,
                        textMeasurer,
                        ComposeLocalPaint(),
                        { drawContent() },
                        graph,
                    )
                }
            }
        modifier = modifier.drawWithContent(drawBlock)
    }
    return modifier
}

// ═══════════════════════════════════════════════════════════════════════════════
// Visibility Modifier
// ═══════════════════════════════════════════════════════════════════════════════

/**
 * Applies visibility modifier to a Composable.
 *
 * Observes the remote visibility expression and hides/shows the component
 * by setting [androidx.compose.ui.layout.layout] placement and alpha.
 */
@Composable
private fun Modifier.visible(op: ComponentVisibilityOperation): Modifier {
    // The id is fetched through getVisibilityIdReflection and then observed as remote int state.
    val visibilityId = getVisibilityIdReflection(op)
    val visibility by rememberRemoteIntAsState(visibilityId)
    // The node keeps its measured size in every case; for example 0 gives an unplaced but
    // space-holding node, 1 gives a placed, opaque node, and any other value such as 2 gives a
    // placed node with alpha 0.
    return this.layout { measurable, constraints ->
            val placeable = measurable.measure(constraints)
            layout(placeable.width, placeable.height) {
                // The delegated state is read inside the placement block, so only a value of 0
                // skips placing the child.
                if (visibility != 0) {
                    placeable.place(0, 0)
                }
            }
        }
        .graphicsLayer { alpha = if (visibility == 1) 1f else 0f }
}

// ═══════════════════════════════════════════════════════════════════════════════
// Semantics
// ═══════════════════════════════════════════════════════════════════════════════

/**
 * Applies accessibility semantics to a Composable.
 *
 * Resolves remote string ids for `contentDescription` and `text` and the
 * accessible component role, mapping them onto Compose semantics properties.
 *
 * The merge mode (`MERGE` / `CLEAR_AND_SET` / plain `SET`) controls how the
 * component's semantics combine with its descendants:
 * - `MERGE`: descendant semantics are folded into this node.
 * - `CLEAR_AND_SET`: descendants are dropped and replaced with this node's
 *   set of semantics.
 * - `SET`: this node's semantics are set without merging descendants.
 */
@Composable
private fun Modifier.semantics(op: CoreSemantics): Modifier {
    // A null id means no content description is set for this node.
    val contentDescriptionId = getContentDescriptionIdReflection(op)
    val contentDescription = contentDescriptionId?.let { rememberRemoteStringAsState(it).value }
    // A text id of 0 counts as absent, so no remote string is looked up for it.
    val textContent = op.mTextId.takeIf { it != 0 }?.let { rememberRemoteStringAsState(it).value }

    // With no description, no text and no role there is nothing to set, and the modifier is
    // returned without adding a semantics node.
    if (contentDescription == null && textContent == null && op.mRole == null) {
        return this
    }

    // Keyed on the resolved strings and the op, so the properties block is rebuilt only when a
    // remote string changes or a different op arrives.
    val semanticsBlock: SemanticsPropertyReceiver.() -> Unit =
        remember(contentDescription, textContent, op) {
            {
                // Each property is set only when it resolved, so a missing description or text
                // leaves that Compose property unset.
                if (contentDescription != null) {
                    this.contentDescription = contentDescription
                }
                if (textContent != null) {
                    this.text = AnnotatedString(textContent)
                }
                // The role goes through toComposeRole, which maps every Role constant to a Compose
                // Role.
                op.mRole?.let { this.role = it.toComposeRole() }
            }
        }

    // The when over the mode has no else branch, so each of the three modes maps to exactly one
    // Compose semantics call.
    return when (op.mMode) {
        // SET adds this node's properties without merging the descendants' semantics into it.
        AccessibleComponent.Mode.SET -> this.semantics(properties = semanticsBlock)
        // CLEAR_AND_SET drops the descendants' semantics and exposes only this node's properties.
        AccessibleComponent.Mode.CLEAR_AND_SET -> this.clearAndSetSemantics(semanticsBlock)
        // MERGE folds the descendants' semantics into this node by passing mergeDescendants =
        // true.
        AccessibleComponent.Mode.MERGE ->
            this.semantics(mergeDescendants = true, properties = semanticsBlock)
    }
}

/**
 * Maps the player's `AccessibleComponent.Role` (Java enum) onto Compose's
 * top-level `Role` value class.
 */
private fun AccessibleComponent.Role.toComposeRole(): Role =
    when (this) {
        // The when lists every Role constant and has no else branch, so the compiler rejects this
        // mapping if a new constant is added without a case.
        AccessibleComponent.Role.BUTTON -> Role.Button
        AccessibleComponent.Role.CHECKBOX -> Role.Checkbox
        AccessibleComponent.Role.SWITCH -> Role.Switch
        AccessibleComponent.Role.RADIO_BUTTON -> Role.RadioButton
        AccessibleComponent.Role.TAB -> Role.Tab
        AccessibleComponent.Role.IMAGE -> Role.Image
        AccessibleComponent.Role.DROPDOWN_LIST -> Role.DropdownList
        // CAROUSEL and PICKER have no entry of their own here and are reported as Role.Button.
        AccessibleComponent.Role.CAROUSEL -> Role.Button
        AccessibleComponent.Role.PICKER -> Role.Button
    }
