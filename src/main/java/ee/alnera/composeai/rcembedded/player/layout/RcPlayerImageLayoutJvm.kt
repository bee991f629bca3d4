/*
 * Draws an ImageLayout as a Compose Image. It looks up the bitmap through the remote context from
 * LocalRemoteContext, turns the numeric scale type into a ContentScale, and applies an alpha taken
 * from remembered remote float state.
 */
package ee.alnera.composeai.rcembedded.player.layout

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.remote.core.operations.layout.managers.ImageLayout
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import ee.alnera.composeai.rcembedded.player.LocalRemoteContext
import ee.alnera.composeai.rcembedded.player.resolveImage
import ee.alnera.composeai.rcembedded.player.state.rememberRemoteFloatAsState

@Composable
internal fun RcPlayerImageLayout(layout: ImageLayout, modifier: Modifier) {
  val rc = LocalRemoteContext.current
  val src = resolveImage(rc, layout.bitmapId)
  val alphaState = rememberRemoteFloatAsState(layout.alpha)
  Box(modifier, contentAlignment = Alignment.TopStart) {
    // If the bitmap does not resolve, the Box still takes the caller's modifier but draws nothing.
    if (src != null) {
      // For example, scaleType 5 gives Crop, which fills the bounds and clips any overflow.
      val scale: ContentScale = when (layout.scaleType) {
        0 -> ContentScale.None // draw at intrinsic size
        1 -> ContentScale.Inside // scale down if too big, never up
        2 -> ContentScale.FillWidth
        3 -> ContentScale.FillHeight
        4 -> ContentScale.Fit
        5 -> ContentScale.Crop
        6 -> ContentScale.FillBounds
        // Same intrinsic-size rule as id 0.
        7 -> ContentScale.None
        else -> {
          // This prints each time this body composes with an unknown id.
          println("Warning: unknown image scaleType ${layout.scaleType}; using Fit")
          ContentScale.Fit
        }
      }
      // fillMaxSize makes the scale mode fit the image to the Box's bounds, not to the bitmap's
      // own size.
      Image(
        bitmap = src,
        contentDescription = null,
        modifier = Modifier.fillMaxSize(),
        contentScale = scale,
        alpha = alphaState.value,
      )
    }
  }
}
