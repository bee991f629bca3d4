package ee.alnera.composeai.rcembedded.player.layout

import androidx.collection.mutableObjectIntMapOf
import androidx.compose.remote.core.operations.layout.Component
import androidx.compose.remote.core.operations.layout.LayoutComponent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.IntrinsicMeasurable
import androidx.compose.ui.layout.IntrinsicMeasureScope
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.constrainHeight
import androidx.compose.ui.unit.constrainWidth
import ee.alnera.composeai.rcembedded.player.LocalCoreDocument
import ee.alnera.composeai.rcembedded.player.RcPlayerChildren
import ee.alnera.composeai.rcembedded.player.rawDimensionDp
import ee.alnera.composeai.rcembedded.player.sortWithPriorities

/**
 * Lays out a `CollapsibleRow` / `CollapsibleColumn`: children are kept in priority order while
 * they fit along the main axis; the remaining children are not placed.
 */
@Composable
internal fun RcPlayerCollapsible(
    layout: LayoutComponent,
    modifier: Modifier,
    vertical: Boolean,
    /** Spacing between kept children (raw dp; 0 = none). */
    spacedBy: Float,
) {
    // Passed to sortWithPriorities, which orders children for this axis: 1 for vertical, 0 for
    // horizontal.
    val orientation = if (vertical) 1 else 0
    val densityBehavior = LocalCoreDocument.current.densityBehavior
    val density = LocalDensity.current.density

    val policy = remember(spacedBy, densityBehavior, density, vertical, layout, orientation) {
        object : MeasurePolicy {
            override fun MeasureScope.measure(measurables: List<Measurable>, constraints: Constraints): MeasureResult {
                // Zero or negative spacing gives no gap.
                val spacePx = if (spacedBy > 0f) rawDimensionDp(spacedBy, densityBehavior, density).roundToPx() else 0

                // Measure every child with a zero minimum on the collapse axis (its natural size),
                // keeping the cross-axis constraints, so each child's size is known up-front.
                val children = if (vertical) {
                    measurables.map { it.measure(constraints.copy(minHeight = 0)) }
                } else {
                    measurables.map { it.measure(constraints.copy(minWidth = 0)) }
                }
                val n = children.size
                val limit = if (vertical) {
                    if (constraints.hasBoundedHeight) constraints.maxHeight else Constraints.Infinity
                } else {
                    if (constraints.hasBoundedWidth) constraints.maxWidth else Constraints.Infinity
                }

                // Walk the components in priority order, keeping each one while the accumulated
                // size still fits; once one doesn't fit, no further child is kept.
                val components = layout.childrenComponents
                val indices = mutableObjectIntMapOf<Component>()
                components.forEachIndexed { i, component -> indices[component] = i }

                // Indexed by measurable position, not by priority, so placement below keeps
                // document order.
                val visible = BooleanArray(n)
                var used = 0
                var stopped = false
                for (child in sortWithPriorities(components, orientation)) {
                    // Indices map each component to its measurable position, so measurables must
                    // come in childrenComponents order. A component with no measurable is skipped.
                    val index = indices.getOrDefault(child, -1)
                    if (index == -1 || index >= n) {
                        continue
                    }
                    val size = if (vertical) children[index].height else children[index].width
                    // Children are tried in priority order. Example: limit 100 and sizes 40, 50,
                    // 30 give 40 and 90, so the first two are kept; 120 does not fit, so the third
                    // is hidden.
                    if (!stopped && used + size <= limit) {
                        used += size + spacePx // the gap before the next kept child counts too
                        visible[index] = true
                    } else {
                        // Once one child fails to fit, every later child is hidden, even a smaller
                        // one that would still fit.
                        stopped = true
                    }
                }

                // Report the kept children's extent (gaps between them too) along the collapse
                // axis; constrainWidth/Height still apply the parent min constraints.
                var total = 0
                var cross = 0
                var kept = 0
                for (i in 0 until n) {
                    if (visible[i]) {
                        total += if (vertical) children[i].height else children[i].width
                        // The cross-axis size is the largest kept child; hidden children do not
                        // widen the layout.
                        cross = maxOf(cross, if (vertical) children[i].width else children[i].height)
                        kept++
                    }
                }
                // Gaps are added only between kept children, so one or zero kept children get
                // none.
                if (kept > 1) total += spacePx * (kept - 1)
                total = total.coerceAtMost(limit) // never report bigger than the constraint

                val width = if (vertical) cross else total
                val height = if (vertical) total else cross
                return layout(constraints.constrainWidth(width), constraints.constrainHeight(height)) {
                    var pos = 0
                    // Only visible children to be placed on the canvas.
                    for (i in 0 until n) {
                        if (visible[i]) {
                            // placeRelative mirrors horizontal positions in right-to-left layouts.
                            if (vertical) children[i].placeRelative(0, pos) else children[i].placeRelative(pos, 0)
                            // The gap after the last child moves only pos and does not affect the
                            // reported size.
                            pos += (if (vertical) children[i].height else children[i].width) + spacePx
                        }
                    }
                }
            }
            // The intrinsics fall back to the MeasurePolicy defaults, which run measure above.
        }
    }
    Layout(
        content = { RcPlayerChildren(layout, { Modifier }) },
        modifier = modifier,
        measurePolicy = policy,
    )
}
