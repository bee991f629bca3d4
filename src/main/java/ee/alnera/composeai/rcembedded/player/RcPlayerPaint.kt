/*
 * Holds the paint state that the draw operations share and the skia text helpers that use it.
 * updatePaintFromBundle writes only the fields a PaintBundle carries, so earlier settings persist
 * until a later bundle replaces them. The text helpers take a TextPaintSpec snapshot of size and
 * color, build a skia Font from the default typeface at that size and draw straight onto the skia
 * canvas under the DrawScope.
 */
package ee.alnera.composeai.rcembedded.player

import androidx.compose.remote.core.RemoteContext
import androidx.compose.remote.core.operations.paint.PaintBundle
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathMeasure
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.skiaCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.text.TextStyle
import org.jetbrains.skia.Font
import org.jetbrains.skia.FontMgr
import org.jetbrains.skia.FontStyle
import org.jetbrains.skia.RSXform
import org.jetbrains.skia.TextBlob
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin

/** The paint that the draw operations use; PaintData operations change it. */
class ComposeLocalPaint {
    var color: Color = Color.Black
    var alpha = 1f
    var isStroke = false
    var strokeWidth = 0f
    /**
     * Kept as the bundle's int code; mapStrokeCap and mapStrokeJoin turn it into Compose values.
     */
    var strokeCap = 0
    var strokeJoin = 0
    /**
     * Replaced by each bundle that has a shader; an unknown shader type resets it to null.
     */
    var brush: Brush? = null
    var colorFilter: ColorFilter? = null
    var blendMode: BlendMode = BlendMode.SrcOver
    /** In px; NaN until a paint sets it, and text is not drawn before. */
    var textSize = Float.NaN

    /**
     * Multiplies both alphas: a color alpha of 0.5 with a paint alpha of 0.4 gives 0.2.
     */
    fun effectiveColor(): Color = color.copy(alpha = color.alpha * alpha)

    /**
     * textSize is taken as px and turned into sp through the scope's density.
     */
    fun toTextStyle(drawScope: DrawScope): TextStyle =
        TextStyle(color = effectiveColor(), fontSize = with(drawScope) { textSize.toSp() })

    fun toTextPaintSpec() = TextPaintSpec(textSize, effectiveColor())
}

/** What the skia text functions draw and measure with. */
data class TextPaintSpec(val textSize: Float, val color: Color)

/** Bounds of a text relative to its origin on the baseline, its advance and the font's top and bottom. */
data class TextMeasureBounds(
    val left: Float,
    val right: Float,
    val top: Float,
    val bottom: Float,
    val advance: Float,
    val fontTop: Float,
    val fontBottom: Float,
)

/** Blend modes by a bundle's index. */
private val BLEND_MODES = listOf(
    BlendMode.Clear, BlendMode.Src, BlendMode.Dst, BlendMode.SrcOver, BlendMode.DstOver, BlendMode.SrcIn,
    BlendMode.DstIn, BlendMode.SrcOut, BlendMode.DstOut, BlendMode.SrcAtop, BlendMode.DstAtop, BlendMode.Xor,
    BlendMode.Plus, BlendMode.Modulate, BlendMode.Screen, BlendMode.Overlay, BlendMode.Darken, BlendMode.Lighten,
    BlendMode.ColorDodge, BlendMode.ColorBurn, BlendMode.Hardlight, BlendMode.Softlight, BlendMode.Difference,
    BlendMode.Exclusion, BlendMode.Multiply, BlendMode.Hue, BlendMode.Saturation, BlendMode.Color,
    BlendMode.Luminosity,
)

/** Applies the settings that [bundle] holds to [paint]; variables are read from [read]. */
fun updatePaintFromBundle(
    bundle: PaintBundle,
    paint: ComposeLocalPaint,
    remoteContext: RemoteContext,
    read: RemoteContext,
) {
    /**
     * Alpha, stroke width and text size go through resolveFloat against read; colors, style, cap,
     * join and mode indices are used as given.
     */
    fun value(v: Float) = resolveFloat(v, v, read)
    bundle.color?.let { paint.color = Color(it) }
    /**
     * Runs after the literal color, so a bundle holding both ends with the color read from the
     * context.
     */
    bundle.colorId?.let { paint.color = Color(read.getColor(it)) }
    bundle.alpha?.let { paint.alpha = value(it) }
    bundle.style?.let { paint.isStroke = it == 1 }
    bundle.strokeWidth?.let { paint.strokeWidth = value(it) }
    bundle.strokeCap?.let { paint.strokeCap = it }
    bundle.strokeJoin?.let { paint.strokeJoin = it }
    /**
     * An index outside the 29 entries, 0 to 28, falls back to SrcOver.
     */
    bundle.blendMode?.let { paint.blendMode = BLEND_MODES.getOrElse(it) { BlendMode.SrcOver } }
    bundle.colorFilterColor?.let {
        // A missing filter mode defaults to index 5, SrcIn, and an out-of-range one also gives
        // SrcIn.
        paint.colorFilter = ColorFilter.tint(Color(it), BLEND_MODES.getOrElse(bundle.colorFilterMode ?: 5) { BlendMode.SrcIn })
    }
    bundle.shader?.let { g ->
        val colors = g.colors.map { Color(it) }
        // Stops pair with colors by index, so the stops array needs at least as many entries as
        // there are colors.
        val stops = g.stops?.let { s -> Array(colors.size) { s[it] to colors[it] } }
        // Type 0 is linear from (x0, y0) to (x1, y1), and type 1 is radial around (x0, y0) with
        // radius x1; stops, when present, set each color's position.
        paint.brush = when {
            g.type == 0 && stops != null -> Brush.linearGradient(*stops, start = Offset(g.x0, g.y0), end = Offset(g.x1, g.y1))
            g.type == 0 -> Brush.linearGradient(colors, Offset(g.x0, g.y0), Offset(g.x1, g.y1))
            g.type == 1 && stops != null -> Brush.radialGradient(*stops, center = Offset(g.x0, g.y0), radius = g.x1)
            g.type == 1 -> Brush.radialGradient(colors, Offset(g.x0, g.y0), g.x1)
            else -> null
        }
    }
    bundle.textSize?.let { paint.textSize = value(it) }
}

/** 0 butt, 1 round, 2 square. */
fun mapStrokeCap(cap: Int): StrokeCap =
    when (cap) {
        1 -> StrokeCap.Round
        2 -> StrokeCap.Square
        else -> StrokeCap.Butt
    }

/** 0 miter, 1 round, 2 bevel. */
fun mapStrokeJoin(join: Int): StrokeJoin =
    when (join) {
        1 -> StrokeJoin.Round
        2 -> StrokeJoin.Bevel
        else -> StrokeJoin.Miter
    }

/**
 * Each call builds a fresh Font from the default font manager's normal-style typeface at the
 * spec's text size.
 */
private fun TextPaintSpec.font() = Font(FontMgr.default.legacyMakeTypeface("", FontStyle.NORMAL), textSize)

private fun TextPaintSpec.skiaPaint() = org.jetbrains.skia.Paint().also {
    it.color = color.toArgb()
    it.isAntiAlias = true
}

/** Draws [text] with its baseline origin at ([x], [y]). */
fun drawTextAtOriginPlatform(
    scope: DrawScope,
    text: String,
    x: Float,
    y: Float,
    paint: TextPaintSpec,
    remoteContext: RemoteContext,
) {
    scope.drawContext.canvas.skiaCanvas.drawString(text, x, y, paint.font(), paint.skiaPaint())
}

/** Draws [text] along [path] from [hOffset], shifted off the path by [vOffset]; glyphs past its end are left out. */
fun drawTextOnPathPlatform(
    scope: DrawScope,
    text: String,
    path: Path,
    hOffset: Float,
    vOffset: Float,
    paint: TextPaintSpec,
    remoteContext: RemoteContext,
) {
    val font = paint.font()
    val glyphs = font.getStringGlyphs(text)
    val widths = font.getWidths(glyphs)
    val measure = PathMeasure().apply { setPath(path, false) }
    val kept = ArrayList<Short>()
    val xforms = ArrayList<RSXform>()
    // The start of the current glyph along the path, beginning at hOffset.
    var distance = hOffset
    for (i in glyphs.indices) {
        val half = widths[i] / 2f
        val middle = distance + half
        distance += widths[i]
        // distance has already advanced before this check, so a dropped glyph still takes up its
        // width: with hOffset 0, a path length of 100 and glyphs 10 wide, the eleventh middle is
        // at 105 and is dropped.
        if (middle < 0f || middle > measure.length) continue
        val p = measure.getPosition(middle)
        val t = measure.getTangent(middle)
        val angle = atan2(t.y, t.x)
        val c = cos(angle)
        val s = sin(angle)
        kept.add(glyphs[i])
        // Moves the glyph's left edge back half its width along the tangent and vOffset along the
        // normal (-s, c), which puts the glyph's middle on the path point.
        xforms.add(RSXform(c, s, p.x - c * half - s * vOffset, p.y - s * half + c * vOffset))
    }
    // Nothing is drawn when every glyph fell off the path or when the blob could not be built.
    if (kept.isEmpty()) return
    val blob = TextBlob.makeFromRSXform(kept.toShortArray(), xforms.toTypedArray(), font) ?: return
    scope.drawContext.canvas.skiaCanvas.drawTextBlob(blob, 0f, 0f, paint.skiaPaint())
}

/** The ink bounds of [text] relative to its baseline origin. */
fun measureTextInkBounds(text: String, paint: TextPaintSpec, remoteContext: RemoteContext): Rect {
    // Skia's ink bounds, with negative y above the baseline.
    val r = paint.font().measureText(text)
    return Rect(r.left, r.top, r.right, r.bottom)
}

/**
 * Ink bounds, advance width, and the font's ascent and descent as fontTop and fontBottom.
 */
fun measureTextBounds(text: String, paint: TextPaintSpec, remoteContext: RemoteContext): TextMeasureBounds {
    val font = paint.font()
    val ink = font.measureText(text)
    val metrics = font.metrics
    return TextMeasureBounds(ink.left, ink.right, ink.top, ink.bottom, font.measureTextWidth(text), metrics.ascent, metrics.descent)
}

fun measureTextWidth(text: String, paint: TextPaintSpec, remoteContext: RemoteContext): Float =
    paint.font().measureTextWidth(text)
