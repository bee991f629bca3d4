/*
 * Shows one child of a remote StateLayout, centred in a Box, chosen by an integer held in the
 * remote document's state. The index id is read by reflection and observed as Compose state, so a
 * change to that remote int recomposes this function and swaps the visible child.
 */
package ee.alnera.composeai.rcembedded.player.layout

import androidx.compose.foundation.layout.Box
import androidx.compose.remote.core.operations.layout.Component
import androidx.compose.remote.core.operations.layout.managers.StateLayout
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import ee.alnera.composeai.rcembedded.player.RcPlayerComponent
import ee.alnera.composeai.rcembedded.player.getIndexIdReflection
import ee.alnera.composeai.rcembedded.player.state.rememberRemoteIntAsState

@Composable
fun RcPlayerStateLayout(layout: StateLayout, modifier: Modifier) {
    val index by rememberRemoteIntAsState(getIndexIdReflection(layout))
    Box(modifier = modifier, contentAlignment = Alignment.Center) {
        // Only the child selected by the remote index is shown
        val components = remember(layout) { ArrayList<Component>().also { layout.getComponents(it) } }
        // The index is a plain list position, so 0 picks the first child and 1 the second.
        RcPlayerComponent(components[index])
    }
}
