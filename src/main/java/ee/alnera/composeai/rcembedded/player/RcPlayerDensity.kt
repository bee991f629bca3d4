package ee.alnera.composeai.rcembedded.player

import androidx.compose.ui.unit.Dp

/**
 * Converts a raw dimension value to [Dp]: behavior 2 passes the value through as dp, every other
 * behavior divides it by [density].
 */
fun rawDimensionDp(
    value: Float,
    behavior: Int,
    density: Float,
): Dp =
    when (behavior) {
        // Example at density 2: value 48 gives 48.dp here, 24.dp for any other behavior.
        2 -> Dp(value)
        else -> Dp(value / density)
    }
