/*
 * Renders row-style remote layout operations as Compose rows. Each entry point reads the
 * document's density behavior, the screen density and a remembered spacing value, then turns the
 * layout's horizontal and vertical positioning into a Compose arrangement and alignment through
 * shared helpers. Children are emitted by RcPlayerChildren, which takes a lambda that builds each
 * child's Modifier from its weight and align-by modifiers inside the row scope. A collapsible row
 * is passed to the collapsible renderer instead of becoming a plain Row.
 */
package ee.alnera.composeai.rcembedded.player.layout

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.remote.core.operations.Utils
import androidx.compose.remote.core.operations.layout.LayoutComponent
import androidx.compose.remote.core.operations.layout.managers.CollapsibleRowLayout
import androidx.compose.remote.core.operations.layout.managers.FlowLayout
import androidx.compose.remote.core.operations.layout.managers.RowLayout
import androidx.compose.remote.core.operations.layout.modifiers.AlignByModifierOperation
import androidx.compose.remote.core.operations.layout.modifiers.DimensionModifierOperation
import androidx.compose.remote.core.operations.layout.modifiers.WidthModifierOperation
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity

import ee.alnera.composeai.rcembedded.player.LocalCoreDocument
import ee.alnera.composeai.rcembedded.player.RcPlayerChildren
import ee.alnera.composeai.rcembedded.player.getHorizontalPositioningReflection
import ee.alnera.composeai.rcembedded.player.getLineReflection
import ee.alnera.composeai.rcembedded.player.getVerticalPositioningReflection
import ee.alnera.composeai.rcembedded.player.rowSpacedBy
import ee.alnera.composeai.rcembedded.player.state.rememberRemoteFloatAsState

/**
 * A row-or-collapsible-row, picked by op type: a [CollapsibleRowLayout] is rendered as a collapsible
 * run, anything else as a plain [Row].
 *
 * The vertical alignment of the [Row] is taken from the layout's vertical positioning (see
 * [rowVerticalAlignment]). Per-child weight and align_by(baseline) modifiers are applied per item.
 */
@Composable
internal fun RcPlayerRow(layout: RowLayout, modifier: Modifier) {
    // The density behavior and the pixel density are read here only to be passed, together with
    // the spacing, to rowHorizontalArrangement.
    val densityBehavior = LocalCoreDocument.current.densityBehavior
    val density = LocalDensity.current.density
    // The spacing is read from remembered remote state through a delegate, so a change in the
    // remote value recomposes this function with the new spacing.
    val spacedBy by rememberRemoteFloatAsState(layout.rowSpacedBy())

    // This branch skips the positioning helpers and passes only the layout, the modifier, the
    // spacing and vertical = false.
    if (layout is CollapsibleRowLayout) {
        RcPlayerCollapsible(layout, modifier, vertical = false, spacedBy = spacedBy)
    } else {
        val horizontalArrangement =
            rowHorizontalArrangement(
                layout.getHorizontalPositioningReflection(),
                spacedBy,
                densityBehavior,
                density,
            )
        val verticalAlignment = rowVerticalAlignment(layout.getVerticalPositioningReflection())
        Row(
            modifier = modifier,
            horizontalArrangement = horizontalArrangement,
            verticalAlignment = verticalAlignment,
        ) {
            // The lambda runs in RowScope, which is what makes weight and alignByBaseline
            // available. A child that is not a LayoutComponent, or that has no modifiers, gets a
            // plain Modifier.
            RcPlayerChildren(layout) { child ->
                // Commutative per-child modifiers: weight and align_by(baseline).
                val mods = (child as? LayoutComponent)?.componentModifiers?.list
                var result: Modifier = Modifier
                // Only the first width modifier of type WEIGHT is used. For example, a child that
                // carries weights 2 and then 1 is laid out with weight 2.
                val weight =
                    mods?.firstOrNull {
                        it is WidthModifierOperation && it.type == DimensionModifierOperation.Type.WEIGHT
                    } as? WidthModifierOperation
                if (weight != null) {
                    result = result.weight(weight.value)
                }
                val alignBy = mods?.firstOrNull { it is AlignByModifierOperation } as? AlignByModifierOperation
                if (alignBy != null) {
                    // The line takes effect only when Utils.isVariable reports it as a variable.
                    // The id from Utils.idFromNan then picks the result: ids 1 and 2 both give
                    // alignByBaseline, and any other id leaves the modifier unchanged. A line that
                    // is not a variable is ignored.
                    val line = alignBy.getLineReflection()
                    if (Utils.isVariable(line)) {
                        result =
                            when (Utils.idFromNan(line)) {
                                1, 2 -> result.alignByBaseline()
                                else -> result
                            }
                    }
                }
                result
            }
        }
    }
}

/**
 * A wrapping `flow_row` as a Compose [FlowRow]. Per-child weight and align_by(baseline) modifiers are
 * applied inside the FlowRowScope.
 */
@Composable
internal fun RcPlayerFlowRow(layout: FlowLayout, modifier: Modifier) {
    val densityBehavior = LocalCoreDocument.current.densityBehavior
    val density = LocalDensity.current.density
    val spacedBy by rememberRemoteFloatAsState(layout.rowSpacedBy())

    // Vertical arrangement is fixed to Top, so wrapped lines stack from the top, while each item's
    // alignment within its line comes from the layout's vertical positioning. The per-row item
    // limit and the line limit come straight from the layout's fields.
    FlowRow(
        modifier = modifier,
        horizontalArrangement =
            rowHorizontalArrangement(
                layout.getHorizontalPositioningReflection(),
                spacedBy,
                densityBehavior,
                density,
            ),
        verticalArrangement = Arrangement.Top,
        itemVerticalAlignment = rowVerticalAlignment(layout.getVerticalPositioningReflection()),
        maxItemsInEachRow = layout.mMaxItemsInEachRow,
        maxLines = layout.mMaxLines,
    ) {
        // The per-child rule matches RcPlayerRow, applied in the FlowRow scope: the first WEIGHT
        // width modifier sets the weight, and baseline alignment is added for align-by line ids 1
        // or 2.
        RcPlayerChildren(layout) { child ->
            // Commutative per-child modifiers: weight and align_by(baseline).
            val mods = (child as? LayoutComponent)?.componentModifiers?.list
            var result: Modifier = Modifier
            val weight =
                mods?.firstOrNull {
                    it is WidthModifierOperation && it.type == DimensionModifierOperation.Type.WEIGHT
                } as? WidthModifierOperation
            if (weight != null) {
                result = result.weight(weight.value)
            }
            val alignBy = mods?.firstOrNull { it is AlignByModifierOperation } as? AlignByModifierOperation
            if (alignBy != null) {
                val line = alignBy.getLineReflection()
                if (Utils.isVariable(line)) {
                    result =
                        when (Utils.idFromNan(line)) {
                            1, 2 -> result.alignByBaseline()
                            else -> result
                        }
                }
            }
            result
        }
    }
}
