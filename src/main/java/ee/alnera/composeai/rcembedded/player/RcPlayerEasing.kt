package ee.alnera.composeai.rcembedded.player

import androidx.compose.animation.core.Easing
import androidx.compose.animation.core.FastOutLinearInEasing
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.LinearOutSlowInEasing

/** Maps a modifier easing type to an [Easing]: 1 = FAST_OUT_SLOW_IN, 2 = FAST_OUT_LINEAR_IN, 3 = LINEAR_OUT_SLOW_IN, anything else linear. */
fun mapEasing(type: Int): Easing =
    when (type) {
        // Only types 1 to 3 are mapped; zero, negative or unknown types fall back to linear and
        // never throw.
        1 -> FastOutSlowInEasing
        2 -> FastOutLinearInEasing
        3 -> LinearOutSlowInEasing
        else -> LinearEasing // any other value: linear
    }
