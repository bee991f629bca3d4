/*
 * Tests custom plugin components played through RcPlayer. A CustomPluginRegistry maps names to
 * plugins. Custom operations choose a plugin and bind its numbered properties to document values
 * or literals. The Probe plugin renders the properties it reads and, on click, writes values back
 * through return handlers. Other components then observe those writes.
 */
package ee.alnera.composeai.rcembedded.player

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.BasicText
import androidx.compose.remote.core.CoreDocument
import androidx.compose.remote.core.Operation
import androidx.compose.remote.core.operations.FloatConstant
import androidx.compose.remote.core.operations.FloatExpression
import androidx.compose.remote.core.operations.IntegerConstant
import androidx.compose.remote.core.operations.TextData
import androidx.compose.remote.core.operations.Utils.asNan
import androidx.compose.remote.core.operations.layout.ClickModifierOperation
import androidx.compose.remote.core.operations.layout.RootLayoutComponent
import androidx.compose.remote.core.operations.layout.add
import androidx.compose.remote.core.operations.layout.managers.ColumnLayout
import androidx.compose.remote.core.operations.layout.managers.Custom
import androidx.compose.remote.core.operations.layout.managers.Custom.CustomProperty
import androidx.compose.remote.core.operations.layout.managers.TextLayout
import androidx.compose.remote.core.operations.layout.modifiers.*
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.*
import androidx.compose.ui.test.v2.runComposeUiTest
import androidx.compose.ui.unit.dp
import org.junit.jupiter.api.Test

/**
 * runComposeUiTest from the v2 test API needs the ExperimentalTestApi opt-in.
 */
@OptIn(ExperimentalTestApi::class)
class CustomTest {
    /** Shows its properties 1 (text), 2 (float) and 3 (int); a click returns "sent" to 4 and 60 to 5. */
    private class Probe(override val name: String, val data: Any?) : CustomComposablePlugin<Any> {
        /**
         * The value returned here is passed to Content. The null-data plugin checks that a null
         * value renders nothing.
         */
        @Composable
        override fun extract(component: RcCustomComponent): Any? = data

        /**
         * Renders text|float|int|hasProperty, using "none", -1 and -1 as defaults when a property
         * is unset.
         */
        @Composable
        override fun Content(value: Any, component: RcCustomComponent, modifier: Modifier) = with(component) {
            val text = "${textState(StringProperty(1, "none")).value}|${floatState(FloatProperty(2, -1f)).value}|" +
                "${intState(IntProperty(3, -1)).value}|${hasProperty(StringProperty(1))}"
            // The click writes into properties 4 and 5, so their bound document values change, not
            // the probe's own text.
            BasicText(text, modifier.clickable {
                returnTextHandler(TextReturnProperty(4))("sent")
                returnFloatHandler(FloatReturnProperty(5))(60f)
            })
        }
    }

    /**
     * "probe" has data 1 and renders; "empty" returns null.
     */
    private val registry = CustomPluginRegistry(Probe("probe", 1), Probe("empty", null))

    /**
     * Shared data: text 1 names the plugin, texts 2–6 and 8, float 3 and 7, int 4. Expression 15
     * is float 7 × 2, which sets the bar's width.
     */
    private fun doc(vararg ops: Operation) = CoreDocument(
        TextData(1, "probe"), TextData(2, "hi"), FloatConstant(3, 1.5f), IntegerConstant(4, 7), TextData(5, "bump"),
        TextData(6, "out"), FloatConstant(7, 10f), TextData(8, "bar"),
        FloatExpression(15, asNan(7), 2f, FloatExpression.MUL),
        RootLayoutComponent(0).add(ColumnLayout(9).add(*ops)),
    )

    @Test
    fun pluginReadsAndWritesItsProperties() = runComposeUiTest {
        // Component 10 selects its plugin through text id 1 and binds properties 1–5 to texts 2
        // and 6, floats 3 and 7, and int 4. Component 11 names "probe" directly and gives only
        // property 3, as the literal 5. Its text therefore reads "none|-1.0|5|false".
        val doc = doc(
            Custom(
                10, null, 1,
                CustomProperty(1, 2, asNan(2)), CustomProperty(2, 1, asNan(3)), CustomProperty(3, 5, asNan(4)),
                CustomProperty(4, 4, asNan(6)), CustomProperty(5, 3, asNan(7)),
            ),
            Custom(11, "probe", -1, CustomProperty(3, 5, 5f)),
            TextLayout(12, 5).add(
                ComponentModifiers(
                    ClickModifierOperation(
                        ValueStringChangeActionOperation(2, 5),
                        ValueFloatChangeActionOperation(3, 2.5f),
                        ValueIntegerChangeActionOperation(4, 9),
                    ),
                ),
            ),
            TextLayout(13, 6),
            TextLayout(14, 8).add(
                ComponentModifiers(WidthModifierOperation(DimensionModifierOperation.Type.EXACT, asNan(15))),
            ),
        )
        // Without customPlugins, the Custom components would have no plugin to render them.
        setContent { RcPlayer(doc, Modifier.size(300.dp), customPlugins = registry) }
        onNodeWithText("hi|1.5|7|true").assertExists()
        onNodeWithText("none|-1.0|5|false").assertExists()
        // Clicking "bump" sets text 2 to "bump", float 3 to 2.5 and int 4 to 9, so the probe
        // re-renders as "bump|2.5|9|true".
        onNodeWithText("bump").performClick()
        // The probe's click writes "sent" into text 6 and 60 into float 7. Text 13 then shows
        // "sent", and the bar becomes 60 × 2 = 120 dp wide.
        onNodeWithText("bump|2.5|9|true").performClick()
        onNodeWithText("sent").assertExists()
        onNodeWithText("bar").assertWidthIsEqualTo(120.dp)
    }

    @Test
    fun unknownConfigAndNullDataRenderNothing() = runComposeUiTest {
        // An unknown name and a plugin whose extract gives null should both render nothing.
        val doc = doc(Custom(10, "nope"), Custom(11, "empty"))
        setContent { RcPlayer(doc, Modifier.size(300.dp), customPlugins = registry) }
        // Every probe is clickable and the document has no clickable texts, so zero click nodes
        // proves that neither component rendered.
        onAllNodes(hasClickAction()).assertCountEquals(0)
    }
}
