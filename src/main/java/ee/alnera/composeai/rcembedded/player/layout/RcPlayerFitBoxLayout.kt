/*
 * Renders the children of a FitBoxLayout but shows only one of them. Each child is measured at its
 * natural size, the first that fits the incoming maximums is chosen, or else the first child, and
 * only that child is placed, centered.
 */
package ee.alnera.composeai.rcembedded.player.layout

import androidx.compose.remote.core.operations.layout.managers.FitBoxLayout
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.constrainHeight
import androidx.compose.ui.unit.constrainWidth

import ee.alnera.composeai.rcembedded.player.RcPlayerChildren

@Composable
internal fun RcPlayerFitBoxLayout(layout: FitBoxLayout, modifier: Modifier) {
  Layout(
    content = { RcPlayerChildren(layout) },
    modifier = modifier,
    measurePolicy =
      remember {
        object : MeasurePolicy {
          override fun MeasureScope.measure(
            measurables: List<Measurable>,
            constraints: Constraints,
          ): MeasureResult {
            // Measuring without limits gives each child's natural size to compare against the
            // maximums; children that are not chosen are measured but never placed, so they are
            // not drawn.
            val placeables = measurables.map { it.measure(Constraints()) }
            // An unbounded axis becomes Int.MAX_VALUE, so every child fits along it.
            val maxWidth = if (constraints.hasBoundedWidth) constraints.maxWidth else Int.MAX_VALUE
            val maxHeight = if (constraints.hasBoundedHeight) constraints.maxHeight else Int.MAX_VALUE
            // Show the first child that fits the available space, falling back to the first child.
            var active =
              placeables.indexOfFirst { it.width <= maxWidth && it.height <= maxHeight }
            if (active < 0) {
              active = if (placeables.isEmpty()) -1 else 0
            }
            val selected = placeables.getOrNull(active)
            val width = constraints.constrainWidth(selected?.width ?: 0)
            val height = constraints.constrainHeight(selected?.height ?: 0)
            return layout(width, height) {
              selected?.let {
                // For example, a 100-wide box holding a 60-wide child gives x = 20; a child wider
                // than the box is pinned at 0.
                val x = ((width - it.width) / 2).coerceAtLeast(0)
                val y = ((height - it.height) / 2).coerceAtLeast(0)
                it.placeRelative(x, y)
              }
            }
          }
        }
      },
  )
}
