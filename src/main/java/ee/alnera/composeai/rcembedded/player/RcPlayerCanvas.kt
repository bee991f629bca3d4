package ee.alnera.composeai.rcembedded.player

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.remote.core.Operation
import androidx.compose.remote.core.operations.layout.CanvasContent
import androidx.compose.remote.core.operations.layout.Component
import androidx.compose.remote.core.operations.layout.managers.CanvasLayout
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.rememberTextMeasurer

/**
 * Pure-Compose renderer over a parsed `.rc` canvas layout.
 *
 * Plucks the `CanvasContent` body out of the `CanvasLayout` wrapper if present, else uses
 * the layout's own operations list, and paints those operations into a full-size canvas.
 */
@Composable
internal fun RcPlayerCanvas(layout: CanvasLayout, modifier: Modifier) {
  // Keyed on the layout instance: the operation list is resolved once per layout.
  val ops = remember(layout) { (findCanvasContent(layout.mList)?.mList ?: layout.mList).toList() }
  // Context and graph are read during composition and captured by the draw lambda below.
  val ctx = LocalRemoteContext.current
  val graph = LocalGraphContext.current
  val textMeasurer = rememberTextMeasurer()
  Box(modifier = modifier) {
    Canvas(modifier = Modifier.fillMaxSize()) {
      executeOperations(ops, ctx, textMeasurer, graph = graph)
    }
  }
}

/** Depth-first search for the first [CanvasContent] among [ops] and their child components. */
private fun findCanvasContent(ops: List<Operation>): CanvasContent? {
  // Depth-first, so a match nested inside an earlier component wins over a later sibling at this
  // level.
  for (op in ops) {
    when (op) {
      is CanvasContent -> return op
      is Component -> findCanvasContent(op.mList)?.let { return it }
      else -> {}
    }
  }
  // Null when no canvas body exists at any depth; the caller then paints the layout's own
  // operations.
  return null
}
