/*
 * Turns an align-by operation into baseline alignment inside a Row, or leaves the modifier
 * unchanged.
 */
package ee.alnera.composeai.rcembedded.player.modifier

import androidx.compose.foundation.layout.RowScope
import androidx.compose.remote.core.operations.Utils
import androidx.compose.remote.core.operations.layout.modifiers.AlignByModifierOperation
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import ee.alnera.composeai.rcembedded.player.getLineReflection

@Composable
fun Modifier.alignBy(op: AlignByModifierOperation, rowScope: RowScope? = null): Modifier {
    // The line value is a float that may carry a variable id packed in a NaN; a plain number gives
    // 0 and falls to the else branch.
    return when (
        op.getLineReflection().let { nan ->
            if (Utils.isVariable(nan)) Utils.idFromNan(nan) else 0
        }
    ) {
        // Ids 1 and 2 both apply alignByBaseline, and a null rowScope throws here.
        1, 2 -> with(rowScope!!) { this@alignBy.alignByBaseline() }
        else -> this
    }
}
