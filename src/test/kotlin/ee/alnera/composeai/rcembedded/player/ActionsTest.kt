/*
 * UI tests that play small remote documents in RcPlayer. Each document has a clickable "go" text
 * that runs a list of actions. The tests then check through semantics, measured sizes and captured
 * pixels that text, state layouts, widths, colours and host callbacks follow the writes. The doc
 * helper supplies texts 90–92 and the clickable column. Tests add their own data before these
 * texts and their own components after the "go" text.
 */
package ee.alnera.composeai.rcembedded.player

import androidx.compose.foundation.layout.size
import androidx.compose.remote.core.CoreDocument
import androidx.compose.remote.core.Operation
import androidx.compose.remote.core.operations.ComponentValue
import androidx.compose.remote.core.operations.FloatConstant
import androidx.compose.remote.core.operations.FloatExpression
import androidx.compose.remote.core.operations.IntegerConstant
import androidx.compose.remote.core.operations.TextData
import androidx.compose.remote.core.operations.Utils.asNan
import androidx.compose.remote.core.operations.layout.ClickModifierOperation
import androidx.compose.remote.core.operations.layout.RootLayoutComponent
import androidx.compose.remote.core.operations.layout.add
import androidx.compose.remote.core.operations.layout.managers.BoxLayout
import androidx.compose.remote.core.operations.layout.managers.ColumnLayout
import androidx.compose.remote.core.operations.layout.managers.StateLayout
import androidx.compose.remote.core.operations.layout.managers.TextLayout
import androidx.compose.remote.core.operations.layout.modifiers.*
import androidx.compose.remote.core.semantics.CoreSemantics
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.graphics.toPixelMap
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.*
import androidx.compose.ui.test.v2.runComposeUiTest
import androidx.compose.ui.unit.dp
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

/**
 * runComposeUiTest from the v2 test API needs the ExperimentalTestApi opt-in.
 */
@OptIn(ExperimentalTestApi::class)
class ActionsTest {
    /** A column: a text "go" (id 90) that runs [actions] when clicked, then [content]. */
    private fun doc(vararg ops: Operation, actions: List<Operation>, content: List<Operation> = emptyList()) =
        CoreDocument(
            *ops, TextData(90, "go"), TextData(91, "label"), TextData(92, "bar"),
            RootLayoutComponent(0).add(
                ColumnLayout(1).add(
                    TextLayout(2, 90).add(ComponentModifiers(ClickModifierOperation(*actions.toTypedArray(), contentDescriptionId = 91))),
                    *content.toTypedArray(),
                ),
            ),
        )

    /** A 10 px high box of [width] described as "bar", black unless [red] is set. */
    private fun bar(width: Float, red: Float = 0f) = BoxLayout(3).add(
        ComponentModifiers(
            WidthModifierOperation(DimensionModifierOperation.Type.EXACT, width),
            HeightModifierOperation(DimensionModifierOperation.Type.EXACT, 10f),
            BackgroundModifierOperation(mR = red),
            CoreSemantics(92),
        ),
    )

    @Test
    fun valueChangesReachTextStateAndSize() = runComposeUiTest {
        // Before the click, text 10 shows "old", integer 20 = 0 makes the state layout show its
        // first child "zero", and float 30 = 20 gives a bar 20 dp wide. The click copies text 11
        // into 10, sets 20 to 1 (second child, "one") and sets 30 to 80.
        val doc = doc(
            TextData(10, "old"), TextData(11, "new"), TextData(12, "zero"), TextData(13, "one"),
            IntegerConstant(20, 0), FloatConstant(30, 20f),
            actions = listOf(
                ValueStringChangeActionOperation(10, 11),
                ValueIntegerChangeActionOperation(20, 1),
                ValueFloatChangeActionOperation(30, 80f),
            ),
            content = listOf(
                TextLayout(4, 10),
                StateLayout(5, 20).add(TextLayout(6, 12), TextLayout(7, 13)),
                bar(asNan(30)),
            ),
        )
        // The 300 dp root leaves room for every child, so no width is clipped.
        setContent { RcPlayer(doc, Modifier.size(300.dp)) }
        val go = onNodeWithText("go")
        // The click's contentDescriptionId 91 becomes the OnClick action label "label".
        assertEquals("label", go.fetchSemanticsNode().config[SemanticsActions.OnClick].label)
        onNodeWithText("zero").assertExists()
        onNodeWithContentDescription("bar").assertWidthIsEqualTo(20.dp)
        go.performClick()
        onNodeWithText("new").assertExists()
        onNodeWithText("one").assertExists()
        onNodeWithText("zero").assertDoesNotExist()
        onNodeWithContentDescription("bar").assertWidthIsEqualTo(80.dp)
    }

    @Test
    fun floatExpressionChangeRecolours() = runComposeUiTest {
        // The bar's red channel is bound to float 40. Expression 41 is red + 1, and the click
        // writes 41 into 40, so red goes from 0 to 1. Pixel (25, 5), the middle of the 50 × 10
        // bar, turns from opaque black to opaque red.
        val red = 40
        val doc = doc(
            FloatConstant(red, 0f), FloatExpression(41, asNan(red), 1f, FloatExpression.ADD),
            actions = listOf(ValueFloatExpressionChangeActionOperation(red, 41)),
            content = listOf(bar(50f, asNan(red))),
        )
        setContent { RcPlayer(doc, Modifier.size(300.dp)) }
        fun colour() = onNodeWithContentDescription("bar").captureToImage().toPixelMap()[25, 5].toArgb()
        assertEquals(0xFF000000.toInt(), colour())
        onNodeWithText("go").performClick()
        assertEquals(0xFFFF0000.toInt(), colour())
    }

    @Test
    fun hostActionsReachTheirHandlers() = runComposeUiTest {
        // Collects both callbacks in call order, as (id or name, value) pairs.
        val calls = ArrayList<Any?>()
        // Host action 7 carries no value. Each named action takes its name from text 50 ("n"). The
        // second and third arguments pair with 1.5f, 3 and "s", as the expected list shows. With
        // no value argument, null is sent. Name id 99 has no text, so "" is sent.
        val doc = doc(
            TextData(50, "n"), FloatConstant(51, 1.5f), IntegerConstant(52, 3), TextData(53, "s"),
            actions = listOf(
                HostActionOperation(7),
                HostNamedActionOperation(50, 0, 51),
                HostNamedActionOperation(50, 1, 52),
                HostNamedActionOperation(50, 2, 53),
                HostNamedActionOperation(50),
                HostNamedActionOperation(99, 1, 52),
            ),
        )
        setContent {
            RcPlayer(doc, Modifier.size(300.dp), onAction = { id, v -> calls += id to v }, onNamedAction = { n, v -> calls += n to v })
        }
        onNodeWithText("go").performClick()
        // The list order proves that the actions run in the order listed.
        assertEquals(listOf(7 to null, "n" to 1.5f, "n" to 3, "n" to "s", "n" to null, "" to 3), calls)
    }

    @Test
    fun runActionRunsNestedActionsInOrder() = runComposeUiTest {
        val seen = ArrayList<Any?>()
        // The same report operation is reused. Each run reads integer 61 at that moment, not at
        // build time.
        val report = HostNamedActionOperation(60, 1, 61)
        // Traced: the outer RunAction sets 61 to 1 and reports 1. Its nested RunAction sets 2 and
        // reports 2. The top-level list then sets 3 and reports 3. Nested actions finish before
        // the next sibling starts.
        val doc = doc(
            TextData(60, "n"), IntegerConstant(61, 0),
            actions = listOf(
                RunActionOperation(
                    ValueIntegerChangeActionOperation(61, 1), report,
                    RunActionOperation(ValueIntegerChangeActionOperation(61, 2), report),
                ),
                ValueIntegerChangeActionOperation(61, 3), report,
            ),
        )
        setContent { RcPlayer(doc, Modifier.size(300.dp), onNamedAction = { _, v -> seen += v }) }
        onNodeWithText("go").performClick()
        assertEquals(listOf(1, 2, 3), seen)
    }

    /**
     * Expression 71 is postfix: 70 and 72 are divided, then multiplied by 20.
     */
    @Test
    fun measuredSizeFeedsTheDocument() = runComposeUiTest {
        // Box 8 (200 x 40) publishes its width and height; the bar is width / height * 20 wide.
        val doc = CoreDocument(
            TextData(92, "bar"),
            FloatExpression(71, asNan(70), asNan(72), FloatExpression.DIV, 20f, FloatExpression.MUL),
            RootLayoutComponent(0).add(
                ColumnLayout(1).add(
                    BoxLayout(8).add(
                        ComponentModifiers(
                            WidthModifierOperation(DimensionModifierOperation.Type.FILL),
                            HeightModifierOperation(DimensionModifierOperation.Type.EXACT, 40f),
                        ),
                        ComponentValue(0, 8, 70),
                        ComponentValue(1, 8, 72),
                    ),
                    bar(asNan(71), 1f),
                ),
            ),
        )
        // The 200 dp root gives the FILL box 200 width, so 200 / 40 × 20 = 100, and the bar is 100
        // dp wide.
        setContent { RcPlayer(doc, Modifier.size(200.dp)) }
        onNodeWithContentDescription("bar").assertWidthIsEqualTo(100.dp)
    }
}
