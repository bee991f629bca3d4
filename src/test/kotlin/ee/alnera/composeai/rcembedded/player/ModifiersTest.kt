/*
 * Tests how RcPlayer applies RemoteCompose layout modifiers by building small CoreDocuments and
 * checking what comes out. Each test nests BoxLayout, RowLayout and ColumnLayout components under
 * the white full-size root that doc supplies. A test then either renders once through
 * renderDocument at density 1 and compares pixels, or runs a Compose UI test and inspects bounds,
 * pixels and touch responses. Nodes are found by content description: CoreSemantics(n) links a
 * component to text id n, whose value doc sets to "tn". Extra values passed through values, read
 * through asNan ids, feed variables into the modifiers.
 */
package ee.alnera.composeai.rcembedded.player

import androidx.compose.foundation.layout.size
import androidx.compose.remote.core.CoreDocument
import androidx.compose.remote.core.Operation
import androidx.compose.remote.core.operations.*
import androidx.compose.remote.core.operations.Utils.asNan
import androidx.compose.remote.core.operations.layout.ClickModifierOperation
import androidx.compose.remote.core.operations.layout.RootLayoutComponent
import androidx.compose.remote.core.operations.layout.add
import androidx.compose.remote.core.operations.layout.managers.*
import androidx.compose.remote.core.operations.layout.modifiers.*
import androidx.compose.remote.core.operations.layout.modifiers.DimensionModifierOperation.Type
import androidx.compose.remote.core.operations.paint.PaintBundle
import androidx.compose.remote.core.semantics.AccessibleComponent.Mode
import androidx.compose.remote.core.semantics.AccessibleComponent.Role
import androidx.compose.remote.core.semantics.CoreSemantics
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toPixelMap
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role as UiRole
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.*
import androidx.compose.ui.test.v2.runComposeUiTest
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/**
 * Packed as 0xAARRGGBB, the same colours doc registers under ids 1 to 4; toInt keeps the bit
 * pattern, so RED, GREEN, BLUE and WHITE are negative Ints.
 */
private const val RED = 0xFFFF0000.toInt()
private const val GREEN = 0xFF00FF00.toInt()
private const val BLUE = 0xFF0000FF.toInt()
private const val WHITE = 0xFFFFFFFF.toInt()

/**
 * Every box gets component id 0, because the tests find components through semantics and not by
 * this id.
 */
private fun box(vararg ops: Operation) = BoxLayout(0).add(*ops)
private fun mods(vararg ops: Operation) = ComponentModifiers(*ops)
/**
 * Returns an array so callers can spread it with * into mods next to other modifiers.
 */
private fun size(w: Float, h: Float) = arrayOf(WidthModifierOperation(Type.EXACT, w), HeightModifierOperation(Type.EXACT, h))
private fun w(t: Type, v: Float = 0f) = WidthModifierOperation(t, v)
private fun h(t: Type, v: Float = 0f) = HeightModifierOperation(t, v)
private fun bg(colorId: Int) = BackgroundModifierOperation(colorId)

/** [content] on a white root; colour ids 1..4 are red, green, blue, white and texts 11..19 are "t11".."t19". */
private fun doc(vararg content: Operation, values: List<Operation> = emptyList()) = CoreDocument(
    ColorConstant(1, RED), ColorConstant(2, GREEN), ColorConstant(3, BLUE), ColorConstant(4, WHITE), FloatConstant(7, 5f),
    *(11..19).map { TextData(it, "t$it") }.toTypedArray(), *values.toTypedArray(),
    RootLayoutComponent(0).add(box(mods(w(Type.FILL), h(Type.FILL), bg(4)), *content)),
)

@OptIn(ExperimentalTestApi::class)
class ModifiersTest {
    // Bounds in root pixels of the single node described as "t$t", which CoreSemantics(t) gives
    // it; fetchSemanticsNode fails when no node matches or more than one does.
    private fun ComposeUiTest.bounds(t: Int): Rect = onNodeWithContentDescription("t$t").fetchSemanticsNode().boundsInRoot

    // Captures the whole root on every call, so the pixel reflects the latest frame the test clock
    // has produced.
    private fun ComposeUiTest.px(x: Int, y: Int): Color = onRoot().captureToImage().toPixelMap()[x, y]

    @Test
    fun sizesAndConstraints() = runComposeUiTest {
        // The 10 x 30 child gives WRAP and the min/max modifiers a content size to work from.
        fun tagged(t: Int, vararg m: Operation) = box(mods(CoreSemantics(t), *m), box(mods(*size(10f, 30f))))
        val document = doc(
            ColumnLayout(0).add(
                mods(w(Type.FILL), h(Type.FILL)),
                box(mods(CoreSemantics(11), w(Type.EXACT, 50f), h(Type.EXACT_DP, 20f))),
                tagged(12, w(Type.FILL), h(Type.WRAP), PaddingModifierOperation(5f, 6f, 7f, 8f)),
                RowLayout(0).add(
                    mods(w(Type.FILL)),
                    box(mods(CoreSemantics(13), w(Type.WEIGHT, 1f), h(Type.EXACT, 10f))),
                    box(mods(w(Type.WEIGHT, 3f), h(Type.EXACT, 10f))),
                ),
                tagged(14, WidthInModifierOperation(40f, -1f), HeightInModifierOperation(-1f, 16f)),
                tagged(15, DimensionConstraintsModifierOperation(0, 60f, -1f), DimensionConstraintsModifierOperation(1, -1f, 4f)),
                box(mods(CoreSemantics(16), w(Type.FILL), h(Type.WEIGHT, 1f))),
            ),
        )
        // At density 2: EXACT and the bounds are px, EXACT_DP is dp.
        setContent { CompositionLocalProvider(LocalDensity provides Density(2f)) { RcPlayer(document, Modifier.size(100.dp)) } }
        // Traced in px, the column is 200 wide (100 dp at density 2). t11 is 50 wide and 20 dp =
        // 40 high. t12 fills 200 and wraps 30 plus padding 6 and 8 = 44. t13 gets weight 1 of 4 of
        // 200 = 50. t14 raises width 10 to its minimum 40 and caps height 30 at 16. t15 likewise
        // gives 60 by 4. t16 takes the rest, 200 - 114 = 86.
        val expected = listOf(
            Rect(0f, 0f, 50f, 40f), Rect(0f, 40f, 200f, 84f), Rect(0f, 84f, 50f, 94f),
            Rect(0f, 94f, 40f, 110f), Rect(0f, 110f, 60f, 114f), Rect(0f, 114f, 200f, 200f),
        )
        assertEquals(expected, (11..16).map { bounds(it) })
    }

    @Test
    fun backgroundBorderClipOffsetZIndexAndDrawContent() {
        // Every cell is 40 x 40 and spacing is 10, so cell n of a row starts at x = 50n and the
        // rows start at y = 0 and 50; these positions fix the probe points below.
        fun cell(vararg m: Operation) = mods(*size(40f, 40f), *m)
        val document = doc(
            ColumnLayout(0, mSpacedBy = 10f).add(
                RowLayout(0, mSpacedBy = 10f).add(
                    box(cell(bg(1))),
                    box(cell(BackgroundModifierOperation(mR = asNan(5), mG = asNan(6), mB = asNan(5), mA = asNan(6), mShapeType = 1))),
                    box(cell(BorderModifierOperation(asNan(7), mColorId = 2))),
                    box(cell(BorderModifierOperation(5f, mB = 1f, mShapeType = 1))),
                    box(cell(BorderModifierOperation(5f, 15f, mR = 1f, mShapeType = 2))),
                ),
                RowLayout(0, mSpacedBy = 10f).add(
                    box(cell(ClipRectModifierOperation()), box(mods(OffsetModifierOperation(20f, 20f), *size(40f, 40f), bg(1)))),
                    box(cell(RoundedClipRectModifierOperation(20f, 0f, 0f, 20f), bg(1))),
                    box(cell(), box(mods(OffsetModifierOperation(20f, asNan(7)), *size(20f, 20f), bg(1)))),
                    box(cell(), box(mods(ZIndexModifierOperation(1f), *size(30f, 30f), bg(1))), box(mods(OffsetModifierOperation(10f, 10f), *size(30f, 30f), bg(3)))),
                    box(
                        cell(), PaintData(PaintBundle(color = RED)), DrawRect(0f, 0f, 40f, 40f), DrawContent(),
                        PaintData(PaintBundle(color = BLUE)), DrawRect(25f, 25f, 40f, 40f), box(mods(*size(30f, 30f), bg(2))),
                    ),
                    box(
                        cell(DrawContentOperation(), PaddingModifierOperation(20f, 20f, 0f, 0f)),
                        PaintData(PaintBundle(color = RED)), DrawRect(0f, 0f, 10f, 10f), DrawContent(), box(mods(*size(20f, 20f), bg(2))),
                    ),
                ),
            ),
            values = listOf(FloatConstant(5, 0f), FloatConstant(6, 1f)),
        )
        val f = renderDocument(document, 300, 100, "modifiers-drawing")
        // In row one, the asNan background reads floats 5 and 6 as channels 0, 1, 0, 1 and shows
        // green. The first border takes width 5 from float 7 and colour id 2. Corner probes under
        // shape types 1 and 2 stay white. In row two, the clipped child, offset by 20, shows at x
        // 30 but not at 45. The rounded clip cuts the top-left and bottom-right corners. The child
        // offset by (20, float 7 = 5) covers (130,65).
        val expected = mapOf(
            (20 to 20) to RED, (70 to 20) to GREEN, (51 to 1) to WHITE,
            (102 to 20) to GREEN, (120 to 20) to WHITE, (170 to 2) to BLUE, (151 to 1) to WHITE,
            (202 to 20) to RED, (201 to 1) to WHITE,
            (30 to 80) to RED, (45 to 80) to WHITE,
            (52 to 52) to WHITE, (88 to 88) to WHITE, (88 to 52) to RED, (52 to 88) to RED,
            (130 to 65) to RED, (110 to 60) to WHITE,
            (170 to 70) to RED, (185 to 85) to BLUE, // zIndex lifts the first child
            (235 to 55) to RED, (210 to 60) to GREEN, (228 to 78) to BLUE, // ops drawn around the content
            (255 to 55) to RED, (280 to 80) to GREEN, // ops at the DrawContentOperation, outside the padding
        )
        assertEquals(expected, expected.mapValues { (p, _) -> f.argb(p.first, p.second) })
    }

    @Test
    fun graphicsLayer() {
        // Starts from the defaults array and overwrites only the listed indices, so each cell
        // changes one or two layer properties.
        fun layer(vararg set: Pair<Int, Float>) =
            GraphicsLayerModifierOperation(*GraphicsLayerModifierOperation.defaults().also { a -> set.forEach { a[it.first] = it.second } })
        // Puts the s x s red child inside a fixed 40 x 40 cell; with spacing 20, cell n starts at
        // x = 60n.
        fun cell(s: Float, vararg set: Pair<Int, Float>) = box(mods(*size(40f, 40f)), box(mods(layer(*set), *size(s, s), bg(1))))
        val document = doc(
            RowLayout(0, mSpacedBy = 20f).add(
                cell(20f, 7 to 20f, 8 to asNan(7)), // translation
                cell(40f, 0 to 0.5f, 1 to 0.5f), // scale
                cell(40f, 4 to 45f), // rotation
                cell(40f, 11 to 0.5f), // alpha
                cell(30f, 10 to 10f), // shadow
                cell(40f, 2 to 60f),
                cell(40f, 2 to 60f, 12 to 0.5f), // camera distance
                cell(40f, 3 to 90f),
            ),
        )
        val f = renderDocument(document, 500, 60, "modifiers-layer")
        // The translated 20 px child moves by (20, 5) to x 20..40 and y 5..25, so (30,22) is red
        // and (30,2) is white. The half-scaled box pulls away from (62,2). The rotated box reaches
        // the top edge at its centre (140,1) but not at its corner (122,2).
        val expected = mapOf(
            (30 to 22) to RED, (30 to 2) to WHITE,
            (62 to 2) to WHITE, (80 to 20) to RED,
            (122 to 2) to WHITE, (140 to 1) to RED,
            (255 to 15) to RED, (320 to 36) to WHITE, (380 to 36) to RED, (430 to 20) to WHITE,
        )
        assertEquals(expected, expected.mapValues { (p, _) -> f.argb(p.first, p.second) })
        // Bits 8..15 are the green channel; red at alpha 0.5 over white leaves green near 0x80.
        assertTrue((f.argb(200, 20) shr 8 and 0xFF) in 0x70..0x90) // half transparent red on white
        assertNotEquals(WHITE, f.argb(255, 32)) // the shadow below the box
    }

    @Test
    fun pressFeedbackAndMarquee() = runComposeUiTest {
        // Frames advance only when the test moves the clock, so the ripple and the marquee are
        // sampled at known times.
        mainClock.autoAdvance = false
        val document = doc(
            ColumnLayout(0).add(
                box(mods(CoreSemantics(11), *size(40f, 40f), bg(2), RippleModifierOperation())),
                box(
                    mods(*size(50f, 20f), MarqueeModifierOperation(-1, 0, 0f, 0f, 0f, 1000f)),
                    RowLayout(0).add(box(mods(*size(100f, 20f), bg(1))), box(mods(*size(100f, 20f), bg(3)))),
                ),
            ),
        )
        setContent { RcPlayer(document, Modifier.size(200.dp)) }
        mainClock.advanceTimeByFrame()
        // Before any input, the ripple box shows its green background and the marquee shows the
        // start of its red half.
        assertEquals(listOf(Color.Green, Color.Red), listOf(px(20, 20), px(10, 50)))
        onNodeWithContentDescription("t11").performTouchInput { down(center) }
        mainClock.advanceTimeBy(150)
        // Pressed: darker. The marquee has moved its blue half under x = 10.
        assertTrue(px(20, 20).green < 0.9f)
        assertEquals(Color.Blue, px(10, 50))
        onNodeWithContentDescription("t11").performTouchInput { up() }
        mainClock.advanceTimeBy(100)
        assertEquals(Color.Green, px(20, 20))
    }

    @Test
    fun scrollPublishesPositionAndSnapsToNotches() = runComposeUiTest {
        fun content(w: Float, h: Float) = box(mods(*size(w, h), bg(1)))
        val document = doc(
            box(mods(CoreSemantics(11), *size(100f, 100f), ScrollModifierOperation(0, asNan(20))), content(100f, 300f)),
            box(
                mods(OffsetModifierOperation(0f, 100f), CoreSemantics(12), *size(100f, 100f), ScrollModifierOperation(1, asNan(21), TouchExpression(0, 3, floatArrayOf(4f)))),
                content(300f, 100f),
            ),
            // A marker placed at (vertical, horizontal) scroll position.
            box(mods(OffsetModifierOperation(asNan(20), asNan(21)), CoreSemantics(13), *size(1f, 1f))),
        )
        setContent { RcPlayer(document, Modifier.size(200.dp)) }
        onNodeWithContentDescription("t11").performTouchInput { swipeUp() }
        onNodeWithContentDescription("t12").performTouchInput { swipeLeft() }
        // The marker is offset by (float 20, float 21), so its top-left x is the vertical scroll
        // position and its y is the horizontal one.
        val (x, y) = bounds(13).topLeft
        assertTrue(x > 0f, "vertical position $x")
        // Range 200 in 4 notches: the fling stops on a multiple of 50.
        assertTrue(y > 0f && y % 50f == 0f, "horizontal position $y")
    }

    @Test
    fun visibilityGoneShownHiddenFollowsItsInteger() = runComposeUiTest {
        // Integer id drives the box's visibility; each box is 20 high, so the expected tops step
        // by 20.
        fun vis(t: Int, id: Int, color: Int) = box(mods(CoreSemantics(t), ComponentVisibilityOperation(id), *size(20f, 20f), bg(color)))
        val document = doc(
            ColumnLayout(0).add(
                vis(11, 30, 1), vis(12, 31, 2), vis(13, 32, 3),
                box(mods(CoreSemantics(14), *size(20f, 20f), ClickModifierOperation(ValueIntegerChangeActionOperation(30, 0), ValueIntegerChangeActionOperation(31, 1)))),
            ),
            values = listOf(IntegerConstant(30, 1), IntegerConstant(31, 2), IntegerConstant(32, 0)),
        )
        setContent { RcPlayer(document, Modifier.size(200.dp)) }
        // 1 shown, 2 hidden but keeps its space, 0 gone.
        assertEquals(listOf(0f, 20f, 40f), listOf(11, 12, 14).map { bounds(it).top })
        assertEquals(listOf(Color.Red, Color.White), listOf(px(10, 10), px(10, 30)))
        onNodeWithContentDescription("t13").assertDoesNotExist()
        // The click sets integer 30 to 0 and integer 31 to 1, so t11 goes and t12 becomes visible;
        // t12 moves to the top and t14 moves up to 20.
        onNodeWithContentDescription("t14").performClick()
        onNodeWithContentDescription("t11").assertDoesNotExist()
        assertEquals(listOf(0f, 20f), listOf(12, 14).map { bounds(it).top })
        assertEquals(Color.Green, px(10, 10))
    }

    @Test
    fun semanticsSetMergeClearAndSet() = runComposeUiTest {
        // Each box carries CoreSemantics with content description d and text t, plus a TextLayout
        // child showing text d + 1, so the modifier's text and the child's text can be told apart.
        fun sem(d: Int, t: Int, m: Mode, r: Role?) = box(mods(CoreSemantics(d, t, r, m)), TextLayout(0, d + 1))
        val document = doc(
            ColumnLayout(0).add(sem(11, 13, Mode.SET, Role.CHECKBOX), sem(14, 0, Mode.MERGE, null), sem(16, 0, Mode.CLEAR_AND_SET, null)),
        )
        setContent { RcPlayer(document, Modifier.size(200.dp)) }
        onNode(hasContentDescription("t11") and hasText("t13")).assert(SemanticsMatcher.expectValue(SemanticsProperties.Role, UiRole.Checkbox))
        // Under SET, t12 stays its own node and is not merged into t11's node.
        onNode(hasContentDescription("t11") and hasText("t12")).assertDoesNotExist()
        onNodeWithText("t12").assertExists()
        // Under MERGE, the child text t15 is folded into the t14 node.
        onNode(hasContentDescription("t14") and hasText("t15")).assertExists()
        onNodeWithContentDescription("t16").assertExists()
        // Under CLEAR_AND_SET, the child's own text t17 is dropped.
        onNodeWithText("t17").assertDoesNotExist()
    }
}
