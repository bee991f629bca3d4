/*
 * Turns a remote document's click modifier into a Compose clickable whose handler runs the
 * modifier's actions in stored order. Each action either writes a value into the remote context,
 * evaluates a document expression into a target value, or forwards to a host callback taken from a
 * composition local. Nested run actions are expanded recursively through one local function. Once
 * every action has run, the document's variables are updated against its operation list, so values
 * that depend on the changed ones are refreshed.
 */
package ee.alnera.composeai.rcembedded.player.modifier

import androidx.compose.foundation.clickable
import androidx.compose.remote.core.CoreDocument
import androidx.compose.remote.core.Operation
import androidx.compose.remote.core.RemoteContext
import androidx.compose.remote.core.operations.Utils
import androidx.compose.remote.core.operations.layout.ClickModifierOperation
import androidx.compose.remote.core.operations.layout.modifiers.HostActionOperation
import androidx.compose.remote.core.operations.layout.modifiers.HostNamedActionOperation
import androidx.compose.remote.core.operations.layout.modifiers.RunActionOperation
import androidx.compose.remote.core.operations.layout.modifiers.ValueFloatChangeActionOperation
import androidx.compose.remote.core.operations.layout.modifiers.ValueFloatExpressionChangeActionOperation
import androidx.compose.remote.core.operations.layout.modifiers.ValueIntegerChangeActionOperation
import androidx.compose.remote.core.operations.layout.modifiers.ValueIntegerExpressionChangeActionOperation
import androidx.compose.remote.core.operations.layout.modifiers.ValueStringChangeActionOperation
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import ee.alnera.composeai.rcembedded.player.LocalCoreDocument
import ee.alnera.composeai.rcembedded.player.LocalRemoteActionHandler
import ee.alnera.composeai.rcembedded.player.LocalRemoteContext
import ee.alnera.composeai.rcembedded.player.LocalRemoteNamedActionHandler
import ee.alnera.composeai.rcembedded.player.operationsReflection
import ee.alnera.composeai.rcembedded.player.getTargetValueIdReflection
import ee.alnera.composeai.rcembedded.player.getValueExpressionIdReflection
import ee.alnera.composeai.rcembedded.player.getValueIdReflection
import ee.alnera.composeai.rcembedded.player.getValueReflection
import ee.alnera.composeai.rcembedded.player.readData
import ee.alnera.composeai.rcembedded.player.state.rememberRemoteStringAsState
import ee.alnera.composeai.rcembedded.player.updateVariablesReflection

/**
 * Renders `ClickModifierOperation` as a Compose `Modifier.clickable` that executes all wrapped
 * RC actions when the modifier region is clicked. Includes recursive support for
 * `RunActionOperation`.
 */
@Composable
internal fun Modifier.click(op: ClickModifierOperation): Modifier {
    val coreDocument = LocalCoreDocument.current
    val context = LocalRemoteContext.current
    val onAction = LocalRemoteActionHandler.current
    val onNamedAction = LocalRemoteNamedActionHandler.current
    // Null when the operation has no content description id, which leaves the clickable without a
    // click label; otherwise the label follows the remembered remote string state.
    val description =
        op.contentDescriptionId?.let { rememberRemoteStringAsState(it).value }
    // The handler is rebuilt only when the operation, context, document or either host handler
    // changes, so it never captures an outdated context or callback.
    val onClick =
        remember(op, context, coreDocument, onAction, onNamedAction) {
            {
                // A local function, so run actions can call it on their own lists; nested actions
                // therefore execute depth-first, in list order.
                fun executeAction(action: Operation) {
                    when (action) {
                        is ValueIntegerChangeActionOperation ->
                            context.overrideInteger(
                                getTargetValueIdReflection(action),
                                getValueReflection(action),
                            )

                        is ValueFloatChangeActionOperation ->
                            context.overrideFloat(
                                getTargetValueIdReflection(action),
                                getValueReflection(action),
                            )

                        is ValueStringChangeActionOperation ->
                            context.overrideText(
                                getTargetValueIdReflection(action),
                                getValueIdReflection(action),
                            )

                        is ValueIntegerExpressionChangeActionOperation -> {
                            // Both ids pass through Utils.idFromLong before use, and the target id
                            // is narrowed to Int for evaluateIntExpression.
                            val targetId = Utils.idFromLong(getTargetValueIdReflection(action)).toInt()
                            val exprId = Utils.idFromLong(getValueExpressionIdReflection(action))
                            coreDocument.evaluateIntExpression(exprId, targetId, context)
                        }
                        is ValueFloatExpressionChangeActionOperation -> {
                            // Here the ids read from the action go to evaluateFloatExpression
                            // without conversion.
                            val targetId = getTargetValueIdReflection(action)
                            val exprId = getValueExpressionIdReflection(action)
                            coreDocument.evaluateFloatExpression(exprId, targetId, context)
                        }

                        is HostActionOperation -> onAction(action.actionId, null)
                        is HostNamedActionOperation -> {
                            val namedAction = action.readData()
                            // A missing name text becomes the empty string, so the named handler
                            // is still called.
                            val name = context.getText(namedAction.textId) ?: ""
                            val value =
                                if (namedAction.valueId == -1) {
                                    // A valueId of -1 means the named action carries no value, and
                                    // the handler receives null.
                                    null
                                } else {
                                    // Value type: 0 = float, 1 = integer, 2 = string
                                    when (namedAction.type) {
                                        // For example, type 1 with valueId 7 sends
                                        // context.getInteger(7) as the value; any type other than
                                        // 0, 1 or 2 sends null.
                                        0 ->
                                            context.getFloat(namedAction.valueId)
                                        1 ->
                                            context.getInteger(namedAction.valueId)
                                        2 ->
                                            context.getText(namedAction.valueId)
                                        else -> null
                                    }
                                }
                            // The value reaches the host as a Float, Int, String or null,
                            // depending on the type branch taken above.
                            onNamedAction(name, value)
                        }

                        is RunActionOperation -> {
                            // Each inner action goes through the same dispatch, so a run action
                            // may itself contain further run actions.
                            action.list.forEach { executeAction(it) }
                        }

                        else -> {
                            // Ignore unsupported actions
                        }
                    }
                }

                // Top-level actions run one after another in mList order, and later actions see
                // the values written by earlier ones.
                op.mList.forEach { executeAction(it) }
                // Runs once per click, after all actions, rather than after each one, so dependent
                // variables are recomputed from the final state of the overrides.
                coreDocument.updateVariablesReflection(context, 0, coreDocument.operationsReflection)
            }
        }
    // The remembered handler and the resolved description are handed to Compose, which calls the
    // handler on each click of this region.
    return clickable(onClick = onClick, onClickLabel = description)
}
