/*
 * Checks that renderDocument turns remote-compose CoreDocuments into Skia bitmaps: each test
 * builds a short operation list, renders it at a fixed size and samples the pixels. Operations run
 * in document order. PaintData updates a paint that later draws keep using, MatrixSave and
 * MatrixRestore bracket transforms and clips, and value operations store results under ids that
 * later operations read through v. Assertions use check for exact ARGB colours and ink for counts
 * of mostly opaque pixels, while png supplies the encoded images that BitmapData carries; one test
 * calls selectTextMeasureResult directly.
 */
package ee.alnera.composeai.rcembedded.player

import androidx.compose.remote.core.CoreDocument
import androidx.compose.remote.core.operations.BitmapData
import androidx.compose.remote.core.operations.BitmapFontData
import androidx.compose.remote.core.operations.ClipPath
import androidx.compose.remote.core.operations.ClipRect
import androidx.compose.remote.core.operations.ColorAttribute
import androidx.compose.remote.core.operations.ColorConstant
import androidx.compose.remote.core.operations.ColorExpression
import androidx.compose.remote.core.operations.ComponentValue
import androidx.compose.remote.core.operations.ConditionalOperations
import androidx.compose.remote.core.operations.DrawArc
import androidx.compose.remote.core.operations.DrawBitmap
import androidx.compose.remote.core.operations.DrawBitmapFontText
import androidx.compose.remote.core.operations.DrawBitmapFontTextOnPath
import androidx.compose.remote.core.operations.DrawBitmapInt
import androidx.compose.remote.core.operations.DrawBitmapScaled
import androidx.compose.remote.core.operations.DrawBitmapTextAnchored
import androidx.compose.remote.core.operations.DrawCircle
import androidx.compose.remote.core.operations.DrawLine
import androidx.compose.remote.core.operations.DrawOval
import androidx.compose.remote.core.operations.DrawPath
import androidx.compose.remote.core.operations.DrawRect
import androidx.compose.remote.core.operations.DrawRoundRect
import androidx.compose.remote.core.operations.DrawSector
import androidx.compose.remote.core.operations.DrawText
import androidx.compose.remote.core.operations.DrawTextAnchored
import androidx.compose.remote.core.operations.DrawTextOnCircle
import androidx.compose.remote.core.operations.DrawTextOnCircle.Alignment
import androidx.compose.remote.core.operations.DrawTextOnCircle.Placement
import androidx.compose.remote.core.operations.DrawTextOnPath
import androidx.compose.remote.core.operations.DrawToBitmap
import androidx.compose.remote.core.operations.DrawTweenPath
import androidx.compose.remote.core.operations.FloatConstant
import androidx.compose.remote.core.operations.FloatExpression
import androidx.compose.remote.core.operations.FloatExpression.Companion.ADD
import androidx.compose.remote.core.operations.FloatExpression.Companion.DIV
import androidx.compose.remote.core.operations.FloatExpression.Companion.MUL
import androidx.compose.remote.core.operations.FloatFunctionCall
import androidx.compose.remote.core.operations.FloatFunctionDefine
import androidx.compose.remote.core.operations.ImageAttribute
import androidx.compose.remote.core.operations.IntegerConstant
import androidx.compose.remote.core.operations.MatrixRestore
import androidx.compose.remote.core.operations.MatrixRotate
import androidx.compose.remote.core.operations.MatrixSave
import androidx.compose.remote.core.operations.MatrixScale
import androidx.compose.remote.core.operations.MatrixSkew
import androidx.compose.remote.core.operations.MatrixTranslate
import androidx.compose.remote.core.operations.NamedVariable
import androidx.compose.remote.core.operations.PaintData
import androidx.compose.remote.core.operations.PathData
import androidx.compose.remote.core.operations.PathData.Companion.CLOSE
import androidx.compose.remote.core.operations.PathData.Companion.LINE
import androidx.compose.remote.core.operations.PathData.Companion.MOVE
import androidx.compose.remote.core.operations.TextData
import androidx.compose.remote.core.operations.TextMeasure
import androidx.compose.remote.core.operations.Utils
import androidx.compose.remote.core.operations.layout.CanvasContent
import androidx.compose.remote.core.operations.layout.ImpulseOperation
import androidx.compose.remote.core.operations.layout.LoopOperation
import androidx.compose.remote.core.operations.layout.RootLayoutComponent
import androidx.compose.remote.core.operations.layout.add
import androidx.compose.remote.core.operations.layout.managers.CanvasLayout
import androidx.compose.remote.core.operations.layout.managers.ColumnLayout
import androidx.compose.remote.core.operations.layout.modifiers.ComponentModifiers
import androidx.compose.remote.core.operations.layout.modifiers.DimensionModifierOperation.Type
import androidx.compose.remote.core.operations.layout.modifiers.HeightModifierOperation
import androidx.compose.remote.core.operations.layout.modifiers.PaddingModifierOperation
import androidx.compose.remote.core.operations.layout.modifiers.WidthModifierOperation
import androidx.compose.remote.core.operations.paint.PaintBundle
import org.jetbrains.skia.Bitmap
import org.jetbrains.skia.EncodedImageFormat
import org.jetbrains.skia.Paint
import org.jetbrains.skia.Rect
import org.jetbrains.skia.Surface
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/**
 * The hex literals exceed Int range and so are Long; toInt keeps the same ARGB bits as a negative
 * Int.
 */
private const val RED = 0xFFFF0000.toInt()
private const val GREEN = 0xFF00FF00.toInt()
private const val BLUE = 0xFF0000FF.toInt()
/**
 * A fully transparent pixel, expected wherever nothing was drawn or a region was cleared or
 * clipped away.
 */
private const val NONE = 0

class DrawingTest {
    /**
     * Passed where an operation takes a float, the Utils.asNan value makes the renderer use what
     * is stored under that id, so DrawRect(0f, 215f, v(3), 220f) takes its right edge from
     * TextMeasure 3.
     */
    private fun v(id: Int) = Utils.asNan(id)

    /**
     * Null fields stay unset. In the shapes test a later PaintData that sets only strokeCap still
     * draws with the earlier green stroke, so settings persist until changed; there style 1
     * strokes and 0 fills.
     */
    private fun paint(color: Int? = null, style: Int? = null, width: Float? = null) =
        PaintData(PaintBundle(color = color, style = style, strokeWidth = width))

    /** Asserts [color] at each (x, y) pair of [xy]. */
    private fun Bitmap.check(color: Int, vararg xy: Int) {
        // Reads xy as (x, y) pairs, so an odd count throws on the last index; hex formatting keeps
        // the failure message readable.
        for (i in xy.indices step 2) {
            assertEquals("%08X".format(color), "%08X".format(argb(xy[i], xy[i + 1])), "at ${xy[i]},${xy[i + 1]}")
        }
    }

    /** Pixels at least half opaque in [x0, x1) x [y0, y1). */
    private fun Bitmap.ink(x0: Int, y0: Int, x1: Int, y1: Int) =
        (x0 until x1).sumOf { x -> (y0 until y1).count { y -> argb(x, y) ushr 24 > 128 } }

    /** A [w] x [h] PNG: red, its right half blue when [split]. */
    private fun png(w: Int, h: Int, split: Boolean = false): ByteArray {
        val surface = Surface.makeRasterN32Premul(w, h)
        surface.canvas.clear(RED)
        // With split, the right half [w / 2, w) turns blue, e.g. x 10 to 20 of a 20 x 10 image,
        // which shows which part of a bitmap lands where.
        if (split) surface.canvas.drawRect(Rect(w / 2f, 0f, w.toFloat(), h.toFloat()), Paint().apply { color = BLUE })
        // encodeToData is nullable; !! fails the test if encoding returns null.
        return surface.makeImageSnapshot().encodeToData(EncodedImageFormat.PNG)!!.bytes
    }

    @Test
    fun shapesFollowThePaint() {
        // The assertions expect red near x 62 and blue near x 98, the two ends of the rect at x 60
        // to 100 that this shader fills.
        val gradient = PaintBundle.Gradient(0, intArrayOf(RED, BLUE), null, 60f, 0f, 100f, 0f)
        val frame = renderDocument(
            CoreDocument(
                paint(RED), DrawCircle(30f, 30f, 20f),
                PaintData(PaintBundle(color = BLUE, style = 1, strokeWidth = 20f, strokeJoin = 2)),
                DrawRect(80f, 20f, 140f, 50f),
                paint(GREEN, 0), DrawOval(10f, 70f, 50f, 90f), DrawRoundRect(60f, 70f, 100f, 110f, 10f, 10f),
                DrawSector(110f, 70f, 150f, 110f, 0f, 90f),
                PaintData(PaintBundle(style = 1, strokeWidth = 6f, strokeCap = 1)), DrawArc(160f, 70f, 200f, 110f, 180f, 90f),
                DrawLine(10f, 125f, 50f, 125f), PaintData(PaintBundle(strokeCap = 0)), DrawLine(10f, 140f, 50f, 140f),
                PaintData(PaintBundle(style = 0, shader = gradient)), DrawRect(60f, 120f, 100f, 150f),
                PaintData(PaintBundle(shader = PaintBundle.Gradient.NONE, color = -1, alpha = 0.5f)),
                DrawRect(110f, 120f, 150f, 150f),
                PaintData(PaintBundle(color = RED, alpha = 1f)), DrawRect(10f, 160f, 60f, 200f),
                PaintData(PaintBundle(blendMode = 0)), DrawRect(20f, 170f, 40f, 190f),
                PaintData(PaintBundle(blendMode = 3, colorFilterColor = GREEN)), DrawRect(160f, 120f, 200f, 150f),
            ),
            200, 200, "shapes",
        )
        frame.check(RED, 30, 30, 15, 165)
        // The 20 px stroke is centred on the rect's edges and covers x 70 to 150, y 10 to 60; (75,
        // 35) lies in its left band.
        frame.check(BLUE, 75, 35) // the stroke of the rect
        // The hole spans x 90 to 130, y 30 to 40. With strokeJoin 2 the outer corner at (70, 10)
        // is cut off, so (72, 12) stays empty.
        frame.check(NONE, 110, 35, 72, 12) // its hole and its bevelled corner
        // The sector fills the lower right quarter around (130, 90), and the 6 px arc reaches
        // (161, 90). The round cap extends the first line from x 10 to x 8, and the colour filter
        // shows the red paint as green at (180, 135).
        frame.check(GREEN, 30, 80, 80, 90, 140, 100, 161, 90, 8, 125, 30, 140, 180, 135)
        // (61, 71) lies outside the 10 px corner radius, (120, 80) in the sector's empty quarter
        // and (180, 90) at the arc's centre. strokeCap 0 ends the second line at x 10, and
        // blendMode 0 leaves (30, 180) transparent.
        frame.check(NONE, 61, 71, 120, 80, 180, 90, 8, 140, 30, 180) // corner, sector, arc, butt cap, cleared
        // The infix shr and and bind tighter than >, so each side tests a single channel: red at
        // the gradient's start, blue at its end.
        assertTrue(frame.argb(62, 135) shr 16 and 0xFF > 0xC0 && frame.argb(98, 135) and 0xFF > 0xC0)
        // The shader is reset and the white paint has alpha 0.5, so the alpha byte is about 128.
        assertEquals(128f, (frame.argb(130, 135) ushr 24).toFloat(), 8f) // half alpha
    }

    @Test
    fun pathsClipsAndMatrix() {
        val frame = renderDocument(
            CoreDocument(
                PathData(1, MOVE, 10f, 20f, LINE, 190f, 20f),
                PathData(2, MOVE, 10f, 40f, LINE, 190f, 40f),
                PathData(3, MOVE, 0f, 0f, LINE, 80f, 0f, LINE, 80f, 80f, LINE, 0f, 80f, CLOSE),
                paint(RED, 1, 6f), DrawPath(1, 0.5f, 1f), DrawTweenPath(1, 2, 0.5f, 0f, 0.5f),
                paint(GREEN, 0), MatrixSave(), ClipRect(0f, 60f, 40f, 100f), DrawRect(0f, 60f, 80f, 100f), MatrixRestore(),
                paint(BLUE), MatrixSave(), MatrixTranslate(100f, 60f), ClipPath(3), DrawRect(-20f, -20f, 100f, 100f),
                MatrixRestore(),
                MatrixSave(), MatrixTranslate(0f, 120f), ClipPath(3, 1), DrawRect(0f, 30f, 120f, 80f), MatrixRestore(),
                paint(RED), MatrixSave(), MatrixTranslate(0f, 200f),
                MatrixSave(), MatrixScale(2f, 2f, 0f, 0f), DrawRect(0f, 0f, 10f, 10f), MatrixRestore(),
                MatrixSave(), MatrixRotate(90f, 100f, 50f), DrawRect(90f, 0f, 110f, 20f), MatrixRestore(),
                MatrixSave(), MatrixSkew(1f, 0f), DrawRect(0f, 60f, 20f, 80f), MatrixRestore(),
                MatrixRestore(),
            ),
            200, 300, "paths",
        )
        // DrawPath(1, 0.5, 1) draws only the second half of the line at y 20, x 100 to 190. The
        // tween halfway between y 20 and y 40 lies at y 30 and is trimmed to its first half, x 10
        // to 100.
        frame.check(RED, 150, 20, 50, 30) // the trimmed path and the tween halfway, its first half
        frame.check(NONE, 50, 20, 150, 30)
        frame.check(GREEN, 20, 80)
        // After the translate, path 3 spans x 100 to 180, y 60 to 140, so the rect drawn from x 80
        // shows only inside it. With the second argument 1, the square at x 0 to 80, y 120 to 200
        // is cut out instead.
        frame.check(BLUE, 150, 100, 100, 170) // inside the clip path; outside the cut-out one
        frame.check(NONE, 60, 80, 95, 100, 40, 170) // clipped away
        // Inside the translate to y 200, the scale makes the 10 px rect 20 px. The rotation about
        // (100, 50) moves x 90 to 110, y 0 to 20 to x 130 to 150, y 40 to 60, and the skew shifts
        // each row right by its local y, so at y 70 the rect spans x 70 to 90.
        frame.check(RED, 15, 215, 140, 250, 80, 270) // scaled, rotated, skewed
        frame.check(NONE, 25, 215, 100, 210, 10, 270)
    }

    @Test
    fun textIsPlacedMeasuredAndBent() {
        val frame = renderDocument(
            CoreDocument(
                TextData(1, "Hello"),
                PathData(2, MOVE, 20f, 100f, LINE, 20f, 190f),
                DrawText(1, 100f, 30f), // no text size yet: nothing
                PaintData(PaintBundle(textSize = 20f)),
                DrawText(1, 10f, 30f, 1, 3),
                DrawTextAnchored(1, 100f, 60f, 1f, 0f), // ends at x 100, centred on y 60
                DrawTextAnchored(1, 100f, 100f, -1f, 0f, 8), // starts at x 100, baseline on y 100
                DrawTextOnPath(1, 2, 0f, 0f),
                DrawTextOnCircle(1, 140f, 180f, 25f, 270f, 0f, Alignment.START, Placement.OUTSIDE),
                DrawTextOnCircle(1, 140f, 180f, 25f, 90f, 0f, Alignment.CENTER, Placement.INSIDE),
                TextMeasure(3, 1, 0),
                DrawRect(0f, 215f, v(3), 220f),
            ),
            200, 220, "text",
        )
        assertEquals(0, frame.ink(100, 0, 200, 40))
        // Only chars 1 to 3 of "Hello" are drawn, so all ink stays left of x 40; the first
        // DrawText, made before any textSize, leaves nothing right of x 100.
        assertTrue(frame.ink(10, 10, 40, 32) > 0 && frame.ink(40, 0, 100, 40) == 0) // "el" only
        // Pan 1 on x ends the text at x 100 and pan 0 on y centres it on y 60, so ink falls on
        // both sides of 60.
        assertTrue(frame.ink(40, 45, 100, 60) > 0 && frame.ink(40, 61, 100, 76) > 0 && frame.ink(101, 40, 200, 80) == 0)
        // Pan -1 on x starts the text at x 100, and flag 8 puts the baseline on y 100, so no ink
        // falls below 103.
        assertTrue(frame.ink(100, 84, 170, 99) > 0 && frame.ink(100, 103, 200, 112) + frame.ink(60, 80, 99, 112) == 0)
        assertTrue(frame.ink(8, 100, 35, 190) > 0 && frame.ink(36, 100, 90, 190) == 0) // down the path
        // Starting at 270 degrees, the top, with START alignment, the text runs clockwise and lies
        // right of the centre x 140.
        assertTrue(frame.ink(141, 130, 200, 165) > 0 && frame.ink(90, 120, 139, 165) == 0) // from the top, clockwise
        // At 90 degrees, CENTER alignment and INSIDE placement centre the text on the bottom of
        // the circle, so it inks both sides of x 140.
        assertTrue(frame.ink(110, 185, 139, 205) > 0 && frame.ink(141, 185, 170, 205) > 0) // centred on the bottom
        // No colour is set in this document, and the test counts opaque black pixels along y 217,
        // inside the rect whose width TextMeasure stored in 3.
        val measured = (0 until 200).count { frame.argb(it, 217) == 0xFF000000.toInt() }
        // The columns inked by the text starting at x 100; their span should match the flags-0
        // measure within 2 px.
        val inked = (100 until 200).filter { x -> (84 until 103).any { frame.argb(x, it) ushr 24 > 128 } }
        assertEquals((inked.last() - inked.first() + 1).toFloat(), measured.toFloat(), 2f)
    }

    @Test
    fun textMeasureFlagsPickTheMetric() {
        // With these seven values the expected results match 40 - 2 = 38 for flags 0 and 6 - (-18)
        // = 24 for 0x201; flags 6 yield null.
        val m = TextMeasureBounds(2f, 40f, -15f, 5f, 50f, -18f, 6f)
        assertEquals(38f, selectTextMeasureResult(0, m)) // ink width
        assertEquals(46f, selectTextMeasureResult(0x100, m)) // right = advance - left
        assertEquals(50f, selectTextMeasureResult(0x500, m)) // [0, advance] wins
        assertEquals(24f, selectTextMeasureResult(0x201, m)) // font height
        assertEquals(-15f, selectTextMeasureResult(4, m))
        assertNull(selectTextMeasureResult(6, m))
    }

    @Test
    fun bitmapsAreDrawnScaledAndDrawnInto() {
        val frame = renderDocument(
            CoreDocument(
                BitmapData(1, 20, 10, png(20, 10, true)),
                BitmapData(2, 20, 20, png(20, 20)),
                BitmapData(3, 20, 20, png(20, 20)),
                IntegerConstant(9, 1),
                DrawBitmap(1, 10f, 10f, 50f, 50f),
                DrawBitmap(1, 60f, 10f, 60f, 10f), // no size: its own
                DrawBitmapInt((1 shl 30) or 9, 10, 0, 20, 10, 100, 10, 120, 30), // the id held by integer 9
                DrawBitmapScaled(1, 0f, 0f, 20f, 10f, 60f, 60f, 100f, 100f, 5), // crop
                DrawToBitmap(2, 1, GREEN), paint(BLUE), DrawCircle(10f, 10f, 4f),
                DrawToBitmap(3, 0, GREEN), DrawCircle(10f, 10f, 4f),
                DrawToBitmap(0, 0, 0),
                DrawBitmap(2, 10f, 110f, 50f, 150f),
                DrawBitmap(3, 60f, 110f, 100f, 150f),
                ImageAttribute(4, 1, 0), DrawRect(0f, 160f, v(4), 170f),
            ),
            200, 200, "bitmaps",
        )
        // Stretched to 40 x 40, the split image is red at (20, 30) and blue at (40, 30). At zero
        // size it keeps 20 x 10 from (60, 10). The crop scales by 4 to fill the 40 px square, so
        // its 80 px width spans x 40 to 120, only 60 to 100 shows, and it is red left of 80.
        frame.check(RED, 20, 30, 65, 15, 70, 65, 70, 80, 62, 112)
        // DrawBitmapInt copies source x 10 to 20, the blue half, into x 100 to 120, y 10 to 30.
        // The circles drawn into bitmaps 2 and 3 appear at (30, 130) and (80, 130) after 2x
        // scaling, and ImageAttribute 4 gives the width 20 of bitmap 1 to the last rect.
        frame.check(BLUE, 40, 30, 75, 15, 110, 25, 90, 80, 30, 130, 80, 130, 18, 165)
        frame.check(GREEN, 12, 112) // mode 1 fills the target; mode 0 keeps its pixels
        // (65, 25) lies below the unscaled image, (55, 80) and (105, 80) lie outside the crop's
        // target, and (22, 165) lies past the 20 px rect.
        frame.check(NONE, 65, 25, 55, 80, 105, 80, 22, 165)
    }

    @Test
    fun bitmapFontsKernAndFollowPaths() {
        // Each glyph maps its chars to a bitmap drawn 10 x 10. A uses the all-red image and B the
        // split one, so B shows red on the left and blue on the right.
        fun glyph(chars: String, image: Int) = BitmapFontData.Glyph(chars, image, 0, 0, 0, 0, 10, 10)
        // The space glyph has image -1 and draws nothing; the positions traced below leave 5 px
        // for it between B and the second A.
        val space = BitmapFontData.Glyph(" ", -1, 2, 0, 3, 0, 0, 0)
        val frame = renderDocument(
            CoreDocument(
                BitmapData(1, 20, 10, png(20, 10, true)),
                BitmapData(2, 10, 10, png(10, 10)),
                TextData(3, "AB A"),
                BitmapFontData(4, arrayOf(glyph("A", 2), glyph("B", 1), space), mapOf("AB" to 5.toShort())),
                PathData(5, MOVE, 10f, 150f, LINE, 110f, 150f),
                PathData(6, MOVE, 10f, 190f, LINE, 110f, 190f),
                DrawBitmapFontText(3, 4, 0, -1, 10f, 10f), // A 10..20, B 25..35 (kerned), A 40..50
                DrawBitmapFontText(3, 4, 1, 2, 10f, 30f), // "B"
                DrawBitmapTextAnchored(3, 4, 0, -1, 100f, 100f, 0f, 0f), // 40 wide, centred: x 80..120, y 95..105
                DrawBitmapFontTextOnPath(3, 4, 5, 0, -1, -10f), // spread along the path, 10 above it
                DrawBitmapFontTextOnPath(3, 4, 6, 0, -1, -10f, 10f), // spacing 10: 70 wide on 100, centres x 17, 53, 89
            ),
            200, 200, "fonts",
        )
        frame.check(RED, 15, 15, 27, 15, 45, 15, 13, 35, 87, 97, 117, 103, 22, 145, 57, 145, 97, 145)
        frame.check(BLUE, 33, 15, 18, 35, 63, 145)
        // (22, 15) falls in the 5 px kern gap and (37, 15) under the space. The anchored run
        // leaves x 78 and 127 and y 93 and 107 empty, and along path 5 the glyphs leave gaps at x
        // 40 and 80 and stay below y 135.
        frame.check(NONE, 22, 15, 37, 15, 25, 35, 78, 100, 127, 100, 87, 93, 87, 107, 40, 145, 80, 145, 60, 135)
        frame.check(RED, 15, 185, 50, 185, 88, 185)
        frame.check(BLUE, 56, 185)
        frame.check(NONE, 30, 185, 70, 185, 100, 185)
    }

    /**
     * Constants, expressions, a defined function, loops, conditionals, attributes and a measured
     * text all feed draw coordinates, and each pixel check recovers one computed value.
     */
    @Test
    fun valuesAndControlFlowDriveACanvas() {
        fun exact(px: Float) = arrayOf(WidthModifierOperation(Type.EXACT, px), HeightModifierOperation(Type.EXACT, px))
        // Traced with the canvas at (20, 20): v(10) is 7, so type 4 draws at (25, 25) and type 2
        // skips (45, 25). The loop from 0 by 30 below 90 translates by 0, 30 and 60 (x 25, 55 and
        // 85 red, 115 empty), and the zero-step loop never runs. 16 = 7 + 33 puts the circle at
        // (60, 70). Function 20 with 15 gives 22 = 30, and ComponentValue reads the 160 px canvas
        // width, which is halved to 80.
        val frame = renderDocument(
            CoreDocument(
                FloatConstant(10, 7f),
                TextData(13, "Hello"),
                FloatFunctionDefine(20, intArrayOf(21), FloatExpression(22, v(21), 2f, MUL)),
                RootLayoutComponent(0).add(
                    ColumnLayout(1).add(
                        ComponentModifiers(PaddingModifierOperation(20f, 20f, 0f, 0f)),
                        CanvasLayout(2).add(
                            ComponentModifiers(*exact(160f)),
                            CanvasContent(3).add(
                                ColorConstant(11, RED), ColorConstant(12, BLUE), ColorExpression(14, 1, 11, 12, 0.5f),
                                NamedVariable(13, 0, "greeting"),
                                PathData(15, MOVE, 120f, 70f, LINE, 150f, 70f, LINE, 150f, 100f, CLOSE),
                                PaintData(PaintBundle(colorId = 11)),
                                ConditionalOperations(4, v(10), 5f, DrawRect(0f, 0f, 10f, 10f)),
                                ConditionalOperations(2, v(10), 5f, DrawRect(20f, 0f, 30f, 10f)),
                                LoopOperation(
                                    19, 0f, 30f, 90f,
                                    MatrixSave(), MatrixTranslate(v(19), 0f), DrawRect(0f, 20f, 10f, 30f), MatrixRestore(),
                                ),
                                LoopOperation(19, 100f, 0f, 200f, DrawRect(140f, 20f, 150f, 30f)), // no step: no run
                                FloatExpression(16, v(10), 33f, ADD), DrawCircle(v(16), 50f, 5f),
                                ColorAttribute(17, 11, 3), FloatExpression(18, v(17), 20f, MUL, 40f, ADD),
                                DrawRect(60f, 40f, 70f, v(18)),
                                FloatFunctionCall(20, 15f), DrawRect(0f, 70f, v(22), 80f),
                                DrawPath(15),
                                PaintData(PaintBundle(textSize = 20f)), TextMeasure(23, 13, 0),
                                DrawRect(0f, 90f, v(23), 100f),
                                ComponentValue(0, 2, 30), FloatExpression(31, v(30), 2f, DIV),
                                DrawRect(0f, 150f, v(31), 160f),
                                ImpulseOperation(PaintData(PaintBundle(colorId = 14)), DrawRect(80f, 40f, 100f, 60f)),
                            ),
                        ),
                    ),
                ),
            ),
            200, 200, "values",
        )
        // The canvas starts at (20, 20).
        frame.check(RED, 25, 25, 25, 45, 55, 45, 85, 45, 60, 70, 85, 75, 45, 95, 165, 95, 60, 115, 95, 175)
        // The rect ending at 40 + 20 × v(17) must stop between y 75 and 85 on screen, which fits
        // v(17) = 1. (55, 95) lies past the 30 px function rect, (80, 115) past the measured text
        // width, and (105, 175) past the 80 px half width.
        frame.check(NONE, 45, 25, 115, 45, 165, 45, 27, 70, 85, 85, 55, 95, 80, 115, 105, 175)
        // The impulse sets colour 14, which mixes 11 and 12 at 0.5, and then fills x 100 to 120, y
        // 60 to 80 on screen.
        frame.check(0xFF800080.toInt(), 110, 70) // halfway from red to blue
    }

    /**
     * Every draw here refers to an id that is never defined; rendering is expected to go on past
     * each of them.
     */
    @Test
    fun missingResourcesAreSkipped() {
        val frame = renderDocument(
            CoreDocument(
                FloatConstant(1, 30f),
                PaintData(PaintBundle(color = RED, textSize = 20f)),
                DrawBitmap(99, 0f, 0f, 50f, 50f), DrawBitmapInt(99, 0, 0, 1, 1, 0, 0, 50, 50),
                DrawBitmapScaled(99, 0f, 0f, 1f, 1f, 0f, 0f, 50f, 50f, 4),
                DrawPath(98), DrawTextOnPath(97, 98, 0f, 0f), DrawBitmapFontText(97, 96, 0, -1, 0f, 0f),
                DrawToBitmap(99, 1, GREEN), // no such bitmap: drawing stays on screen
                TextMeasure(1, 97, 0), // an unknown text measures 0
                DrawRect(10f, 10f, 40f, 40f),
                DrawRect(50f, 0f, 60f, v(1)),
            ),
            100, 50, "missing",
        )
        // Only the final rects are drawn, and they land on screen even after DrawToBitmap(99).
        frame.check(RED, 25, 25)
        // TextMeasure replaced the 30 in id 1 with 0, so the second rect has no height; with 30
        // still there, (55, 20) would be red.
        frame.check(NONE, 55, 20)
    }
}
