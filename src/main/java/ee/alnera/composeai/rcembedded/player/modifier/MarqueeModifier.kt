/*
 * Builds a Compose basicMarquee from the data read out of a remote marquee operation, converting
 * each remote field into the type and unit basicMarquee expects.
 */
package ee.alnera.composeai.rcembedded.player.modifier

import androidx.compose.foundation.MarqueeAnimationMode
import androidx.compose.foundation.MarqueeSpacing
import androidx.compose.foundation.basicMarquee
import androidx.compose.remote.core.operations.layout.modifiers.MarqueeModifierOperation
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import ee.alnera.composeai.rcembedded.player.LocalCoreDocument
import ee.alnera.composeai.rcembedded.player.rawDimensionDp
import ee.alnera.composeai.rcembedded.player.readDataReflection
import ee.alnera.composeai.rcembedded.player.state.rememberRemoteFloatAsState

@Composable
internal fun Modifier.marquee(op: MarqueeModifierOperation): Modifier {
    val data = op.readDataReflection()
    val density = LocalDensity.current.density
    val behavior = LocalCoreDocument.current.densityBehavior
    val spacing = rememberRemoteFloatAsState(data.spacing).value
    // An iterations value of -1 becomes Int.MAX_VALUE, animationMode 0 selects Immediately and
    // every other value selects WhileFocused, and the delays are truncated to Int. Velocity is
    // taken as dp without density conversion, while spacing is converted by rawDimensionDp using
    // the document's density behavior.
    return basicMarquee(
        iterations = if (data.iterations == -1) Int.MAX_VALUE else data.iterations,
        animationMode = if (data.animationMode == 0) MarqueeAnimationMode.Immediately else MarqueeAnimationMode.WhileFocused,
        repeatDelayMillis = data.repeatDelayMillis.toInt(),
        initialDelayMillis = data.initialDelayMillis.toInt(),
        spacing = MarqueeSpacing(
            rawDimensionDp(spacing, behavior, density),
        ),
        velocity = data.velocity.dp,
    )
}
