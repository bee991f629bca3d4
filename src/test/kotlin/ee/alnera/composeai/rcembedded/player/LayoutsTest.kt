/*
 * Renders component trees to test how each layout manager sizes and places its children:
 * renderDocument gives pixels to sample, and the RcPlayer composable gives semantics nodes to
 * query. The top-level helpers build every case. Sizes come as exact pixels or, when negative,
 * weights, with a background colour, and value operations go ahead of a RootLayoutComponent that
 * holds the layout. ink reduces a 300 x 200 frame to ink bounds and a colour count. Tests under
 * runComposeUiTest click text whose click modifier changes a remote float, integer or string, then
 * read bounds or node existence to see the layout follow.
 */
package ee.alnera.composeai.rcembedded.player

import androidx.compose.foundation.layout.Row
import androidx.compose.remote.core.CoreDocument
import androidx.compose.remote.core.Operation
import androidx.compose.remote.core.operations.*
import androidx.compose.remote.core.operations.layout.*
import androidx.compose.remote.core.operations.layout.managers.*
import androidx.compose.remote.core.operations.layout.modifiers.*
import androidx.compose.remote.core.operations.layout.modifiers.DimensionModifierOperation.Type
import androidx.compose.remote.core.operations.paint.PaintBundle
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.getBoundsInRoot
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.v2.runComposeUiTest
import androidx.compose.ui.unit.Density
import org.jetbrains.skia.EncodedImageFormat
import org.jetbrains.skia.Paint
import org.jetbrains.skia.Rect
import org.jetbrains.skia.Surface
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/**
 * A short alias for the LayoutManager positioning constants used in the cases.
 */
private typealias L = LayoutManager

private const val RED = 0xFFFF0000.toInt()
private const val GREEN = 0xFF00FF00.toInt()
private const val BLUE = 0xFF0000FF.toInt()

/** Width and height (exact px, or a weight when negative) and a background colour. */
private fun mods(w: Float, h: Float, c: Int, vararg more: Operation) = ComponentModifiers(
    WidthModifierOperation(if (w < 0) Type.WEIGHT else Type.EXACT, if (w < 0) -w else w),
    HeightModifierOperation(if (h < 0) Type.WEIGHT else Type.EXACT, if (h < 0) -h else h),
    BackgroundModifierOperation(
        -1, (c shr 16 and 255) / 255f, (c shr 8 and 255) / 255f, (c and 255) / 255f, (c ushr 24) / 255f,
    ),
    *more,
)

/**
 * A BoxLayout sized and coloured through mods; extra modifiers follow the background, as the
 * collapsible priorities do.
 */
private fun box(id: Int, w: Float, h: Float, c: Int, vararg more: Operation) = BoxLayout(id).add(mods(w, h, c, *more))

/**
 * Value operations come first in the document, then the root component holding the layout.
 */
private fun doc(layout: Component, vararg values: Operation) = CoreDocument(*values, RootLayoutComponent(0).add(layout))

private fun render(layout: Component, name: String, vararg values: Operation) =
    renderDocument(doc(layout, *values), 200, 200, name)

/**
 * A modifier whose click runs the action; the semantics tests use it to change remote values.
 */
private fun clickSets(action: Operation) = ComponentModifiers(ClickModifierOperation(action))

/** Ink (alpha > 50%) of [layout] showing text 3 = [text]: count, left, top, right, bottom, count of [colour]. */
private fun ink(name: String, layout: Component, text: String = "mmm", colour: Int = 0): IntArray {
    // The given layout gains a 300 x 200 background of colour 0, fully transparent, and always has
    // text 3 and colour 9 (green) defined to reference; add changes the layout that is passed in.
    val doc = doc(layout.add(mods(300f, 200f, 0)), TextData(3, text), ColorConstant(9, GREEN))
    val frame = renderDocument(doc, 300, 200, name)
    // Left and top start beyond the frame, and right and bottom start at -1, so the first inked
    // pixel sets all four; an empty frame returns these values unchanged.
    val r = intArrayOf(0, 300, 200, -1, -1, 0)
    for (x in 0 until 300) for (y in 0 until 200) {
        val c = frame.argb(x, y)
        // Pixels with alpha below 128 are not ink; ushr keeps the alpha byte unsigned.
        if (c ushr 24 < 128) continue
        r[0]++; r[1] = minOf(r[1], x); r[2] = minOf(r[2], y); r[3] = maxOf(r[3], x); r[4] = maxOf(r[4], y)
        // Only exact matches count, so antialiased edge pixels of the colour are left out.
        if (c == colour) r[5]++
    }
    return r
}

@OptIn(ExperimentalTestApi::class)
class LayoutsTest {
    /**
     * Each case places a 20 x 20 red box in a 200 x 200 parent and samples the expected centres of
     * all three cases; only its own is red. For example, CENTER and BOTTOM fill x 90 to 110, y 180
     * to 200.
     */
    @Test
    fun boxPlacesItsChildByPositioning() {
        val cases =
            listOf(Triple(L.START, L.TOP, 10 to 10), Triple(L.CENTER, L.BOTTOM, 100 to 190), Triple(L.END, L.CENTER, 190 to 100))
        for ((h, v, at) in cases) {
            val frame = render(BoxLayout(1, h, v).add(mods(200f, 200f, 0), box(2, 20f, 20f, RED)), "box$h$v")
            for ((_, _, p) in cases) assertEquals(p == at, frame.argb(p.first, p.second) == RED, "$h $v at $p")
        }
    }

    @Test
    fun columnAndRowArrangeByPositioningAndSpacedBy() {
        // Positioning, spacedBy -> centres of the two 20 px children along 200 px.
        val cases = listOf(
            Triple(L.TOP, 0f, 10 to 30), Triple(L.CENTER, 0f, 90 to 110), Triple(L.BOTTOM, 0f, 170 to 190),
            Triple(L.SPACE_BETWEEN, 0f, 10 to 190), Triple(L.SPACE_EVENLY, 0f, 63 to 137),
            Triple(L.SPACE_AROUND, 0f, 50 to 150), Triple(L.CENTER, 30f, 75 to 125),
        )
        // Traced centres: SPACE_EVENLY splits 160 free px into three gaps of about 53.3, giving
        // centres 63 and 137. SPACE_AROUND gives each box 80 px with 30 on both sides, giving 50
        // and 150. CENTER with spacing 30 makes a 70 px group from 65, giving 75 and 125.
        for (vertical in listOf(true, false)) for ((p, s, at) in cases) {
            // Rows take START and END where columns take TOP and BOTTOM, so those two are mapped
            // and the rest are shared.
            val h = mapOf(L.TOP to L.START, L.BOTTOM to L.END)[p] ?: p
            val layout = if (vertical) ColumnLayout(1, L.CENTER, p, s) else RowLayout(1, h, L.CENTER, s)
            layout.add(mods(200f, 200f, 0), box(2, 20f, 20f, RED), box(3, 20f, 20f, BLUE))
            val frame = render(layout, "line$vertical$p$s")
            fun px(a: Int) = if (vertical) frame.argb(100, a) else frame.argb(a, 100)
            assertEquals(RED, px(at.first), "$vertical $p $s")
            assertEquals(BLUE, px(at.second), "$vertical $p $s")
        }
    }

    @Test
    fun spacedByFollowsItsRemoteFloatAndTheDensityBehavior() = runComposeUiTest {
        // Float 9 starts at 20 and sets the column's spacing; clicking the first text sets it to
        // 40. Only densityBehavior differs between the two documents.
        fun spaced(behavior: Int) = doc(
            ColumnLayout(1, mSpacedBy = Utils.asNan(9)).add(
                TextLayout(2, 3).add(clickSets(ValueFloatChangeActionOperation(9, 40f))),
                TextLayout(4, 5),
            ),
            FloatConstant(9, 20f), TextData(3, "a$behavior"), TextData(5, "b$behavior"),
        ).apply { densityBehavior = behavior }
        val docs = listOf(spaced(0), spaced(2))
        setContent {
            CompositionLocalProvider(LocalDensity provides Density(2f)) { Row { docs.forEach { RcPlayer(it) } } }
        }
        // Bounds are in dp at density 2: behavior 0 reads the value as px, behavior 2 as dp.
        fun gap(b: Int) =
            (onNodeWithText("b$b").getBoundsInRoot().top - onNodeWithText("a$b").getBoundsInRoot().bottom).value
        // At density 2, 20 read as px is 10 dp, while behaviour 2 keeps it as 20 dp.
        assertEquals(10f, gap(0), 0.5f)
        assertEquals(20f, gap(2), 0.5f)
        onNodeWithText("a0").performClick()
        // The click made the float 40, and 40 px is 20 dp.
        assertEquals(20f, gap(0), 0.5f)
    }

    @Test
    fun weightSharesTheRemainingSpace() {
        // The column is 200 high and red takes 20, so the weighted blue box fills y 20 to 200; the
        // row repeats this along x.
        val col = ColumnLayout(1).add(mods(20f, 200f, 0), box(2, 20f, 20f, RED), box(3, 20f, -1f, BLUE))
        val row = RowLayout(1).add(mods(200f, 20f, 0), box(2, 20f, 20f, RED), box(3, -1f, 20f, BLUE))
        assertEquals(BLUE, render(col, "colweight").argb(10, 190))
        assertEquals(BLUE, render(row, "rowweight").argb(190, 10))
    }

    @Test
    fun rowAlignsTextsByBaseline() = runComposeUiTest {
        val baseline = ComponentModifiers(AlignByModifierOperation(Utils.asNan(1)))
        val row =
            RowLayout(1).add(TextLayout(2, 3, mFontSize = 40f).add(baseline), TextLayout(4, 5, mFontSize = 12f).add(baseline))
        val document = doc(row, TextData(3, "Big"), TextData(5, "small"))
        setContent { RcPlayer(document) }
        // Unaligned, both tops are 0; aligned, the small text moves down by the difference of the ascents.
        assertTrue(onNodeWithText("small").getBoundsInRoot().top.value > 20f)
    }

    /**
     * All five 40 px boxes would fit one 200 px line, but two per line and two lines allow only
     * four. Line one covers x 0 to 80 and line two y 20 to 40, and nothing is drawn at y 40 to 60.
     */
    @Test
    fun flowRowWrapsByMaxItemsAndMaxLines() {
        val items = Array(5) { box(2 + it, 40f, 20f, RED) }
        val frame = render(FlowLayout(1, maxItemsInEachRow = 2, maxLines = 2).add(mods(200f, 200f, 0), *items), "flow")
        assertEquals(RED, frame.argb(60, 10))
        assertNotEquals(RED, frame.argb(100, 10)) // a third item would fit the first line
        assertEquals(RED, frame.argb(20, 30))
        assertNotEquals(RED, frame.argb(20, 50)) // the fifth item would need a third line
    }

    /**
     * Of red (priority 1), green (3) and blue (2), the kept green and blue sit at 0 to 40 and 55
     * to 85; o 0 runs a row and o 1 a column on the same numbers.
     */
    @Test
    fun collapsibleKeepsChildrenByPriorityWhileTheyFitWithTheirSpacing() {
        for (o in 0..1) {
            fun child(id: Int, size: Float, c: Int, p: Float) =
                box(id, if (o == 0) size else 20f, if (o == 0) 20f else size, c, CollapsiblePriorityModifierOperation(o, p))
            val layout = if (o == 0) CollapsibleRowLayout(1, spacedBy = 15f) else CollapsibleColumnLayout(1, spacedBy = 15f)
            layout.add(mods(if (o == 0) 100f else 20f, if (o == 0) 20f else 100f, 0))
            layout.add(child(2, 20f, RED, 1f), child(3, 40f, GREEN, 3f), child(4, 30f, BLUE, 2f))
            val frame = render(layout, "collapsible$o")
            fun px(a: Int) = if (o == 0) frame.argb(a, 10) else frame.argb(10, a)
            // Green (40) and blue (15 + 30) fill 85 px; red (15 + 20) no longer fits.
            assertEquals(GREEN, px(20))
            assertEquals(BLUE, px(70))
            assertNotEquals(RED, px(95))
        }
    }

    @Test
    fun fitBoxShowsTheFirstChildThatFits() {
        // The 150 px first child overflows the 100 px box, so the 50 px second child is the one
        // shown.
        val fit = FitBoxLayout(1).add(mods(100f, 100f, 0), box(2, 150f, 50f, RED), box(3, 50f, 50f, GREEN))
        val frame = render(fit, "fitbox")
        assertEquals(GREEN, frame.argb(50, 50))
        assertNotEquals(RED, frame.argb(5, 50))
    }

    @Test
    fun stateLayoutShowsTheChildOfItsRemoteIndex() = runComposeUiTest {
        // Integer 9 starts at 0, which shows the first child; its click sets 9 to 1, which
        // switches to the second.
        val first = TextLayout(2, 3).add(clickSets(ValueIntegerChangeActionOperation(9, 1)))
        val state = StateLayout(1, 9).add(first, TextLayout(4, 5))
        val document = doc(state, IntegerConstant(9, 0), TextData(3, "first"), TextData(5, "second"))
        setContent { RcPlayer(document) }
        onNodeWithText("second").assertDoesNotExist()
        onNodeWithText("first").performClick()
        onNodeWithText("second").assertExists()
        onNodeWithText("first").assertDoesNotExist()
    }

    @Test
    fun imageLayoutScalesTheBitmapWithItsAlpha() {
        val surface = Surface.makeRasterN32Premul(20, 10)
        surface.canvas.drawRect(Rect(0f, 0f, 10f, 10f), Paint().apply { color = RED })
        surface.canvas.drawRect(Rect(10f, 0f, 20f, 10f), Paint().apply { color = BLUE })
        val png = BitmapData(7, 20, 10, surface.makeImageSnapshot().encodeToData(EncodedImageFormat.PNG)!!.bytes)
        // The 20 x 10 image (left half red) in 100 x 100 by scale type: a red pixel, then one that is not red.
        val none = intArrayOf(45, 50, 35, 50)
        // At native size the image is centred at x 40 to 60, y 45 to 55 (none). Filling the width
        // makes it 100 x 50 at y 25 to 75 (wide), so (25, 20) lies above it.
        val wide = intArrayOf(25, 30, 25, 20)
        // Filling the height makes it 200 x 100 from x -50, so x 0 to 50 is red and (60, 50) lies
        // in the blue half.
        val high = intArrayOf(10, 10, 60, 50)
        // The index is the scale type. Type 6 stretches the image to 100 x 100, red left of x 50
        // at every height.
        val cases = listOf(none, none, wide, high, wide, high, intArrayOf(25, 5, 75, 5), none)
        for ((type, p) in cases.withIndex()) {
            val frame = render(ImageLayout(1, 7, type).add(mods(100f, 100f, 0)), "image$type", png)
            assertEquals(RED, frame.argb(p[0], p[1]), "type $type")
            assertNotEquals(RED, frame.argb(p[2], p[3]), "type $type")
        }
        // Type 6 with alpha from float 8 (0.5): the red pixel comes out about half alpha, with no
        // green or blue.
        val image = ImageLayout(1, 7, 6, Utils.asNan(8)).add(mods(100f, 100f, 0))
        val faded = render(image, "imagealpha", png, FloatConstant(8, 0.5f))
        val c = faded.argb(25, 50)
        assertTrue(c ushr 24 in 0x78..0x88 && (c and 0xFFFF) == 0, "%08x".format(c))
    }

    @Test
    fun canvasLayoutDrawsItsContent() {
        val content = CanvasContent(2).add(PaintData(PaintBundle(color = GREEN)), DrawRect(20f, 20f, 80f, 80f))
        val frame = render(CanvasLayout(1).add(mods(100f, 100f, 0), content), "canvas")
        assertEquals(GREEN, frame.argb(50, 50))
        assertNotEquals(GREEN, frame.argb(10, 10))
    }

    @Test
    fun textFollowsItsRemoteString() = runComposeUiTest {
        // The click sets text 3 to the value of text 5, so the shown string changes to World.
        val text = CoreText(1, 3).add(clickSets(ValueStringChangeActionOperation(3, 5)))
        val document = doc(text, TextData(3, "Hello"), TextData(5, "World"))
        setContent { RcPlayer(document) }
        onNodeWithText("Hello").performClick()
        onNodeWithText("World").assertExists()
    }

    @Test
    fun textLayoutAppliesColourIdAlignmentAndMaxLines() {
        // Colour id 9 gives green ink, alignment 3 pushes the ink past x 250 of 300, and one max
        // line drops the second line, keeping the bottom under 60.
        val text = TextLayout(1, 3, mColorId = 9, mFontSize = 40f, mTextAlign = 3, mMaxLines = 1)
        val r = ink("textlayout", text, "m\nm", GREEN)
        assertTrue(r[5] > 0 && r[1] > 250 && r[4] < 60, r.toList().toString())
    }

    /**
     * Each style is compared with base or another run through ink's array: count, left, top,
     * right, bottom and colour count.
     */
    @Test
    fun coreTextAppliesEachStyle() {
        val m20 = "m".repeat(20)
        val base = ink("base", CoreText(1, 3, mFontSize = 40f))
        val lines = ink("lines", CoreText(1, 3, mFontSize = 40f), "m\nm\nm")
        val clip = ink("clip", CoreText(1, 3, mFontSize = 40f, mMaxLines = 1), m20)
        val upright = ink("upright", CoreText(1, 3, mFontSize = 80f), "l")
        assertTrue(ink("colour", CoreText(1, 3, mFontSize = 40f, mColor = RED), colour = RED)[5] > 0)
        assertTrue(ink("colourid", CoreText(1, 3, mFontSize = 40f, mColorId = 9), colour = GREEN)[5] > 0)
        val size = ink("size", CoreText(1, 3, mFontSize = 80f))
        // Going from size 40 to 80 should grow the ink height more than 1.7 times.
        assertTrue(size[4] - size[2] > 1.7 * (base[4] - base[2]))
        assertTrue(ink("bold", CoreText(1, 3, mFontSize = 40f, mFontWeight = 700f))[0] > 1.3 * base[0])
        val italic = ink("italic", CoreText(1, 3, mFontSize = 80f, mFontStyle = 1), "l")
        // The italic slant widens the single "l" by more than 10 px.
        assertTrue(italic[3] - italic[1] > upright[3] - upright[1] + 10)
        assertTrue(ink("center", CoreText(1, 3, mFontSize = 40f, mTextAlign = 2))[1] in 80..120)
        assertTrue(ink("maxlines", CoreText(1, 3, mFontSize = 40f, mMaxLines = 1), "m\nm\nm")[4] < base[4] + 10)
        val tall = ink("lineheight", CoreText(1, 3, mFontSize = 40f, mLineHeightMultiplier = 1.5f), "m\nm\nm")
        // A 1.5 line height pushes the bottom of three lines more than 15 px lower.
        assertTrue(tall[4] > lines[4] + 15)
        // The ellipsis takes the place of the last glyph.
        assertTrue(ink("ellipsis", CoreText(1, 3, mFontSize = 40f, mMaxLines = 1, mOverflow = 3), m20)[0] < 0.95 * clip[0])
        // Letter spacing 0.5 moves the right edge of "mmm" more than 30 px.
        assertTrue(ink("spacing", CoreText(1, 3, mFontSize = 40f, mLetterSpacing = 0.5f))[3] > base[3] + 30)
        assertTrue(ink("underline", CoreText(1, 3, mFontSize = 40f, mUnderline = true))[4] > base[4])
        val strike = ink("strike", CoreText(1, 3, mFontSize = 40f, mStrikethrough = true))
        // The strike line adds over 15% more ink without reaching below the text.
        assertTrue(strike[0] > 1.15 * base[0] && strike[4] <= base[4])
        val auto = ink("autosize", CoreText(1, 3, mAutosize = true, mMinFontSize = 8f, mMaxFontSize = 200f), "mm")
        // Autosize between 8 and 200 grows "mm" to more than 200 px wide in the 300 px frame.
        assertTrue(auto[3] - auto[1] > 200)
    }
}
