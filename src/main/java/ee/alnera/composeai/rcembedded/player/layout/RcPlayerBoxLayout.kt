/*
 * Maps the integer positioning codes of remote layouts onto Compose alignments and arrangements.
 * Every positioning code reduces to a bias of -1, 0 or 1 on one axis. A box uses that bias on both
 * axes. Columns and rows combine it with either a space arrangement or a spacedBy gap. For a gap,
 * the raw spacing is converted through rawDimensionDp with the document's density behaviour.
 */
package ee.alnera.composeai.rcembedded.player.layout

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.remote.core.operations.layout.managers.BoxLayout
import androidx.compose.remote.core.operations.layout.managers.LayoutManager
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.BiasAlignment
import androidx.compose.ui.Modifier

import ee.alnera.composeai.rcembedded.player.RcPlayerChildren
import ee.alnera.composeai.rcembedded.player.rawDimensionDp

/** Children stacked in a Box, placed by the layout's horizontal and vertical positioning. */
@Composable
fun RcPlayerBox(layout: BoxLayout, modifier: Modifier) {
    // Both axes use the same bias mapping. For example, CENTER with CENTER gives (0, 0), the
    // middle, and START with BOTTOM gives (-1, 1), the bottom start.
    Box(
        modifier = modifier,
        contentAlignment = BiasAlignment(bias(layout.mHorizontalPositioning), bias(layout.mVerticalPositioning)),
    ) {
        // The children are composed inside the Box scope, so each is placed by contentAlignment
        // unless it sets its own alignment.
        RcPlayerChildren(layout)
    }
}

/** -1 for start and top, 0 for center, 1 for end and bottom. */
private fun bias(positioning: Int): Float =
    when (positioning) {
        // Any code not listed, including START, TOP, unknown codes and the space codes, falls
        // through to -1.
        LayoutManager.CENTER -> 0f
        LayoutManager.END, LayoutManager.BOTTOM -> 1f
        else -> -1f
    }

/**
 * Only the bias matters here. Rows use this function for their horizontal arrangement.
 */
internal fun columnHorizontalAlignment(positioning: Int): Alignment.Horizontal =
    BiasAlignment.Horizontal(bias(positioning))

/**
 * Columns reuse this function for their vertical arrangement.
 */
internal fun rowVerticalAlignment(positioning: Int): Alignment.Vertical = BiasAlignment.Vertical(bias(positioning))

/** Space-between, space-evenly or space-around for [positioning]; null for the other positionings. */
private fun spaceArrangement(positioning: Int): Arrangement.HorizontalOrVertical? =
    when (positioning) {
        // The space arrangements distribute all free space themselves, so spacedBy is ignored for
        // these codes.
        LayoutManager.SPACE_BETWEEN -> Arrangement.SpaceBetween
        LayoutManager.SPACE_EVENLY -> Arrangement.SpaceEvenly
        LayoutManager.SPACE_AROUND -> Arrangement.SpaceAround
        else -> null
    }

/** The space arrangement, else the children aligned by [positioning], [spacedBy] (raw) apart. */
internal fun columnVerticalArrangement(
    positioning: Int,
    spacedBy: Float,
    behavior: Int,
    density: Float,
): Arrangement.Vertical =
    spaceArrangement(positioning)
        ?: if (spacedBy > 0f) {
            // With a gap, the alignment decides where the whole group sits in any leftover space.
            // For example, CENTER with spacedBy 16 puts the children 16 raw units apart and
            // centres the group.
            Arrangement.spacedBy(rawDimensionDp(spacedBy, behavior, density), rowVerticalAlignment(positioning))
        } else {
            // A spacedBy of zero or below adds no gap and only aligns the children.
            Arrangement.aligned(rowVerticalAlignment(positioning))
        }

/**
 * The horizontal twin of the column arrangement, with the same precedence: space codes first, then
 * a gap, then plain alignment.
 */
internal fun rowHorizontalArrangement(
    positioning: Int,
    spacedBy: Float,
    behavior: Int,
    density: Float,
): Arrangement.Horizontal =
    spaceArrangement(positioning)
        ?: if (spacedBy > 0f) {
            // The gap is converted the same way as for columns, so rows and columns space equally
            // for the same raw value.
            Arrangement.spacedBy(rawDimensionDp(spacedBy, behavior, density), columnHorizontalAlignment(positioning))
        } else {
            Arrangement.aligned(columnHorizontalAlignment(positioning))
        }
