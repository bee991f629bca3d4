/*
 * Draws a remote ColumnLayout as a Compose Column. Spacing is worked out first, so collapsible
 * columns get it when they are handed to RcPlayerCollapsible with vertical set to true. For other
 * columns, the spacing, vertical positioning, document density behavior and screen density build
 * the vertical arrangement, and horizontal positioning picks the alignment. RcPlayerChildren then
 * draws the children, and each one gets a modifier from the lambda.
 */
package ee.alnera.composeai.rcembedded.player.layout

import androidx.compose.foundation.layout.Column
import androidx.compose.remote.core.operations.layout.LayoutComponent
import androidx.compose.remote.core.operations.layout.managers.CollapsibleColumnLayout
import androidx.compose.remote.core.operations.layout.managers.ColumnLayout
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import ee.alnera.composeai.rcembedded.player.LocalCoreDocument
import ee.alnera.composeai.rcembedded.player.RcPlayerChildren
import ee.alnera.composeai.rcembedded.player.columnSpacedBy
import ee.alnera.composeai.rcembedded.player.getHorizontalPositioningReflection
import ee.alnera.composeai.rcembedded.player.getVerticalPositioningReflection
import ee.alnera.composeai.rcembedded.player.state.rememberRemoteFloatAsState

@Composable
internal fun RcPlayerColumn(layout: ColumnLayout, modifier: Modifier) {
    val behavior = LocalCoreDocument.current.densityBehavior
    // The raw scale factor goes into the arrangement along with the document's density behavior.
    val density = LocalDensity.current.density
    val spacedBy =
        rememberRemoteFloatAsState(columnSpacedBy(layout)).value
    // Collapsible columns return early, so the arrangement and alignment below never apply to
    // them.
    if (layout is CollapsibleColumnLayout) {
        RcPlayerCollapsible(layout, modifier, vertical = true, spacedBy = spacedBy)
        return
    }
    val verticalArrangement =
        columnVerticalArrangement(
            layout.getVerticalPositioningReflection(),
            spacedBy,
            behavior,
            density,
        )
    Column(
        modifier = modifier,
        verticalArrangement = verticalArrangement,
        horizontalAlignment = columnHorizontalAlignment(layout.getHorizontalPositioningReflection()),
    ) {
        RcPlayerChildren(layout) { c ->
            // Children with a weighted height share the column's remaining space.
            val hm = (c as? LayoutComponent)?.heightModifier
            // The weight is used only when hasWeight is true; otherwise the child keeps a plain
            // Modifier.
            if (hm != null && hm.hasWeight()) {
                Modifier.weight(hm.value)
            } else {
                Modifier
            }
        }
    }
}
