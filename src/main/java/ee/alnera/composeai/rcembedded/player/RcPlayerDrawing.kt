package ee.alnera.composeai.rcembedded.player

import androidx.compose.remote.core.Operation
import androidx.compose.remote.core.RemoteContext
import androidx.compose.remote.core.VariableSupport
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
import androidx.compose.remote.core.operations.DrawContent
import androidx.compose.remote.core.operations.DrawLine
import androidx.compose.remote.core.operations.DrawOval
import androidx.compose.remote.core.operations.DrawPath
import androidx.compose.remote.core.operations.DrawRect
import androidx.compose.remote.core.operations.DrawRoundRect
import androidx.compose.remote.core.operations.DrawSector
import androidx.compose.remote.core.operations.DrawText
import androidx.compose.remote.core.operations.DrawTextAnchored
import androidx.compose.remote.core.operations.DrawTextOnCircle
import androidx.compose.remote.core.operations.DrawTextOnPath
import androidx.compose.remote.core.operations.DrawToBitmap
import androidx.compose.remote.core.operations.DrawTweenPath
import androidx.compose.remote.core.operations.FloatExpression
import androidx.compose.remote.core.operations.FloatFunctionCall
import androidx.compose.remote.core.operations.FloatFunctionDefine
import androidx.compose.remote.core.operations.ImageAttribute
import androidx.compose.remote.core.operations.MatrixRestore
import androidx.compose.remote.core.operations.MatrixRotate
import androidx.compose.remote.core.operations.MatrixSave
import androidx.compose.remote.core.operations.MatrixScale
import androidx.compose.remote.core.operations.MatrixSkew
import androidx.compose.remote.core.operations.MatrixTranslate
import androidx.compose.remote.core.operations.NamedVariable
import androidx.compose.remote.core.operations.PaintData
import androidx.compose.remote.core.operations.ParticlesCompare
import androidx.compose.remote.core.operations.ParticlesLoop
import androidx.compose.remote.core.operations.PathData
import androidx.compose.remote.core.operations.TextMeasure
import androidx.compose.remote.core.operations.Utils
import androidx.compose.remote.core.operations.layout.Container
import androidx.compose.remote.core.operations.layout.ContainerEnd
import androidx.compose.remote.core.operations.layout.ImpulseOperation
import androidx.compose.remote.core.operations.layout.ImpulseProcess
import androidx.compose.remote.core.operations.layout.LoopOperation
import androidx.compose.remote.core.operations.layout.managers.CanvasLayout
import androidx.compose.remote.core.operations.utilities.ImageScaling
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Matrix
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathMeasure
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Fill
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.drawText
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize

import ee.alnera.composeai.rcembedded.player.utils.getPath
import ee.alnera.composeai.rcembedded.player.utils.getTweenPath

/**
 * Caps how many times one LoopOperation runs its children in a single call. The counter is
 * post-incremented in the check, so exactly this many passes get through: a loop with from=0,
 * until=1e9 and step=1 stops after 100,000 runs.
 */
private const val MAX_LOOP_ITERATIONS = 100_000

/**
 * Resolves an operation id. Bit 30 set means the low 16 bits index an integer held in the remote
 * state; otherwise the low 16 bits are the id itself.
 */
private fun derefId(rawId: Int, context: RemoteContext): Int =
    if (rawId and (1 shl 30) != 0) {
        // In the dereferenced case only bits 0..15 select the state slot. A raw id of (1 shl 30)
        // or 7 reads integer slot 7, and the integer stored there becomes the id.
        context.mRemoteComposeState.getInteger(rawId and 0xFFFF)
    } else {
        // In the literal case bits 16 and up are dropped, so 0x12345 becomes 0x2345 and no literal
        // id can exceed 0xFFFF.
        rawId and 0xFFFF
    }

/**
 * Resolve a numeric operation field. When [value] is a NaN-encoded ID, read the live value from
 * [context]. Otherwise return [fallback].
 */
fun resolveFloat(value: Float, fallback: Float, context: RemoteContext): Float {
    // The non-NaN branch returns fallback, not value, so callers pass the raw field first and the
    // already-computed output field second. For example, resolveFloat(12f, 20f, ctx) gives 20f,
    // while a NaN that carries an id returns the live float for that id whatever the fallback is.
    return if (value.isNaN()) context.getFloat(Utils.idFromNan(value)) else fallback
}

/**
 * Executes RemoteCompose [operations] on this [DrawScope].
 *
 * Variable reads go through [graph] when one is given, otherwise through [remoteContext]; values
 * written by the operations always go to [remoteContext].
 */
fun DrawScope.executeOperations(
    operations: List<Operation>,
    remoteContext: RemoteContext,
    textMeasurer: TextMeasurer,
    paintState: ComposeLocalPaint = ComposeLocalPaint(),
    onDrawContent: () -> Unit = {},
    graph: GraphContext? = null,
) {
    // Resolution context for value reads: the graph context when present, else the remote context.
    val read: RemoteContext = graph ?: remoteContext
    // Counts canvas.save() calls made by CanvasLayout ops in this call that are still open. A
    // ContainerEnd restores only while the count is positive, so an end marker with no matching
    // CanvasLayout in this list leaves the canvas untouched.
    var canvasLevel = 0
    // Tracks the canvas to restore after a DRAW_TO_BITMAP offscreen session.
    // Offscreen draws swap the active canvas for one wrapping the target ImageBitmap; the
    // original canvas is put back when the drawing function returns.
    var mainCanvas: Canvas? = null
    // Paint context for operations painted through PaintOperation.paint; created on first use.
    var evalPaintContext: GraphPaintContext? = null

    // Order matters throughout. Paint, variables and the active canvas are all set by earlier ops
    // and used by later ones, so reordering the list changes the output.
    for (op in operations) {
        // Every variable-aware op is refreshed from the read context before any branch below looks
        // at its fields.
        if (op is VariableSupport) op.updateVariables(read)

        // Canvas layout op — just push/pop Compose canvas state
        if (op is CanvasLayout) {
            // Each CanvasLayout pushes one save, which a later ContainerEnd in this same list
            // pops.
            drawContext.canvas.save()
            canvasLevel++
            continue
        }
        if (op is ContainerEnd) {
            // Restores only saves pushed by this call's own CanvasLayout ops, so a nested list
            // cannot pop state that belongs to its caller.
            if (canvasLevel > 0) {
                drawContext.canvas.restore()
                canvasLevel--
            }
            continue
        }

        // PaintBundle — apply its settings to the local paint state used by the draw operations below.
        if (op is PaintData) {
            // paintState is the one object passed to every recursive call. A PaintData op inside a
            // loop or conditional body therefore still affects draws that come after the container
            // ends. Both the write context and the read context are handed over.
            updatePaintFromBundle(op.mPaintData, paintState, remoteContext, read)
            continue
        }

        if (op is FloatExpression) {
            // Evaluate against the read context and publish the result.
            val value = op.evaluate(read)
            // The result is stored in remoteContext under the expression's id even when it was
            // evaluated against the graph context, so later ops that look up mId in remoteContext
            // get this value.
            remoteContext.overrideFloat(op.mId, value)
            continue
        }

        if (op is ColorConstant) {
            // Colour constants, named variables and colour expressions are applied straight to
            // remoteContext, never through the graph context.
            op.apply(remoteContext)
            continue
        }
        if (op is NamedVariable) {
            op.apply(remoteContext)
            continue
        }
        if (op is ColorExpression) {
            op.apply(remoteContext)
            continue
        }
        // Color and image attributes are evaluated through the paint context.
        if (op is ColorAttribute || op is ImageAttribute) {
            // One GraphPaintContext wrapping remoteContext is built for the first colour or image
            // attribute and reused for the rest of this call. Nested calls build their own.
            val ctx = evalPaintContext ?: GraphPaintContext(remoteContext).also { evalPaintContext = it }
            op.paint(ctx)
            continue
        }

        // Particles — only drawn when a graph context is available
        if (op is ParticlesLoop) {
            // Without a graph context, particle ops are skipped entirely and draw nothing; the
            // same holds for ParticlesCompare below.
            if (graph != null) drawParticles(op, remoteContext, paintState, graph)
            continue
        }
        if (op is ParticlesCompare) {
            if (graph != null) drawParticlesCompare(op, remoteContext, paintState, graph)
            continue
        }

        // Impulse ops — execute their child operations
        if (op is ImpulseProcess || op is ImpulseOperation) {
            // Impulse containers run their whole child list every time they are reached. Nothing
            // here checks timing or any condition before the recursive call.
            val container = op as Container
            executeOperations(container.list, remoteContext, textMeasurer, paintState, onDrawContent, graph)
            continue
        }

        // Conditional operations — evaluate condition and execute child ops when true
        if (op is ConditionalOperations) {
            // Variables are refreshed again right before the operands are read out of the op, so
            // the comparison uses current values.
            op.updateVariables(read)
            val data = readData(op)
            val a = data.varAOut
            val b = data.varBOut
            // Any code outside 0..4 falls through to the >= case. With a=3 and b=5, type 2 is true
            // and runs the children, while type 9 is false.
            val type = data.type.toInt()
            val conditionMet = when (type) {
                0 -> a == b
                1 -> a != b
                2 -> a < b
                3 -> a <= b
                4 -> a > b
                else -> a >= b
            }
            if (conditionMet) {
                executeOperations(op.list, remoteContext, textMeasurer, paintState, onDrawContent, graph)
            }
            continue
        }

        // Loop — execute child ops for each iteration, capped at MAX_LOOP_ITERATIONS
        if (op is LoopOperation) {
            op.updateVariables(read)
            val data = readData(op)
            val from = data.fromOut
            val until = data.untilOut
            val step = data.stepOut
            val indexId = data.indexVariableId

            // The loop runs only when step is nonzero and points from `from` toward `until`.
            // from=0, until=10, step=3 passes this check. from=10, until=0, step=2 is skipped.
            // from == until runs nothing, because either the direction test or the while condition
            // fails at once.
            if (step != 0f && (step > 0f) == (from < until)) {
                var i = from
                var iterations = 0
                // until is exclusive: from=0, until=10, step=3 visits 0, 3, 6 and 9, which is four
                // runs. The separate counter caps the runs at MAX_LOOP_ITERATIONS, whatever the
                // float arithmetic does.
                while ((if (step > 0f) i < until else i > until) && iterations++ < MAX_LOOP_ITERATIONS) {
                    if (indexId != 0) {
                        // An index id of 0 means the loop has no index variable. Otherwise the
                        // current value is written into remoteContext before each run, so child
                        // ops can read it.
                        remoteContext.loadFloat(indexId, i)
                    }
                    // Children share the paint state and canvas, so draws and paint changes from
                    // one iteration carry into the next.
                    executeOperations(op.list, remoteContext, textMeasurer, paintState, onDrawContent, graph)
                    i += step
                }
            }
            continue
        }

        // FloatFunctionCall needs special handling (nested data extraction)
        if (op is FloatFunctionCall) {
            // The function definition travels inside the call's data. If the function is missing
            // or is not a FloatFunctionDefine, or if there are no arguments, the op does nothing.
            val data = readData(op)
            val func = data.function as? FloatFunctionDefine
            val outArgs = data.outArgs
            if (func != null && outArgs != null) {
                val argIds = func.args
                // Arguments bind by position: value i is loaded into the float slot named by the
                // definition's i-th argument id. Values beyond the declared arguments are dropped,
                // and declared arguments with no value keep whatever was last loaded into them.
                for (i in outArgs.indices) {
                    if (i < argIds.size) {
                        remoteContext.loadFloat(argIds[i], outArgs[i])
                    }
                }
                // The function body runs against remoteContext only after all argument values have
                // been loaded.
                func.execute(remoteContext)
            }
            continue
        }

        // DrawCircle (DrawBase3)
        if (op is DrawCircle) {
            // Stroke versus fill is decided per draw from the current paint state. The same
            // construction is repeated for every shape below, so a change to stroke handling must
            // be made in each copy.
            val style =
                if (paintState.isStroke)
                    Stroke(
                        width = paintState.strokeWidth,
                        cap = mapStrokeCap(paintState.strokeCap),
                        join = mapStrokeJoin(paintState.strokeJoin),
                    )
                else Fill
            val brush = paintState.brush
            when {
                brush != null -> {
                    // With a brush set, the circle takes v1..v3 as centre x, centre y and radius,
                    // and passes the paint alpha separately.
                    val data = readDataReflection(op)
                    drawCircle(
                        brush = brush,
                        radius = data.v3,
                        center = Offset(data.v1, data.v2),
                        alpha = paintState.alpha,
                        style = style,
                        colorFilter = paintState.colorFilter,
                        blendMode = paintState.blendMode,
                    )
                }
                else -> {
                    val data = readDataReflection(op)
                    // In the colour branch, each value is the live variable when its raw field is
                    // NaN-encoded, and the stored v value otherwise. No separate alpha is passed;
                    // the colour comes from effectiveColor().
                    val x1 = resolveFloat(data.value1, data.v1, read)
                    val y1 = resolveFloat(data.value2, data.v2, read)
                    val r1 = resolveFloat(data.value3, data.v3, read)
                    drawCircle(
                        color = paintState.effectiveColor(),
                        radius = r1,
                        center = Offset(x1, y1),
                        style = style,
                        colorFilter = paintState.colorFilter,
                        blendMode = paintState.blendMode,
                    )
                }
            }
            continue
        }

        // DrawRect (DrawBase4)
        if (op is DrawRect) {
            val style =
                if (paintState.isStroke)
                    Stroke(
                        width = paintState.strokeWidth,
                        cap = mapStrokeCap(paintState.strokeCap),
                        join = mapStrokeJoin(paintState.strokeJoin),
                    )
                else Fill
            // DrawRect values are two corners, not an origin plus a size.
            val data = readDataReflection(op)
            val x1 = resolveFloat(data.x1Value, data.x1, read)
            val y1 = resolveFloat(data.y1Value, data.y1, read)
            val x2 = resolveFloat(data.x2Value, data.x2, read)
            val y2 = resolveFloat(data.y2Value, data.y2, read)
            val brush = paintState.brush
            when {
                brush != null -> {
                    // The size is the difference between the corners. x1=10, y1=20, x2=50, y2=80
                    // gives a 40 by 60 rectangle at (10,20); swapped corners give negative
                    // dimensions.
                    drawRect(
                        brush = brush,
                        topLeft = Offset(x1, y1),
                        size = Size(x2 - x1, y2 - y1),
                        alpha = paintState.alpha,
                        style = style,
                        colorFilter = paintState.colorFilter,
                        blendMode = paintState.blendMode,
                    )
                }
                else -> {
                    drawRect(
                        color = paintState.effectiveColor(),
                        topLeft = Offset(x1, y1),
                        size = Size(x2 - x1, y2 - y1),
                        style = style,
                        colorFilter = paintState.colorFilter,
                        blendMode = paintState.blendMode,
                    )
                }
            }
            continue
        }

        // DrawLine (DrawBase4)
        if (op is DrawLine) {
            val data = readDataReflection(op)
            val x1 = resolveFloat(data.x1Value, data.x1, read)
            val y1 = resolveFloat(data.y1Value, data.y1, read)
            val x2 = resolveFloat(data.x2Value, data.x2, read)
            val y2 = resolveFloat(data.y2Value, data.y2, read)
            // Lines always use the solid colour, stroke width and cap, whatever isStroke says. The
            // brush and join are not consulted.
            drawLine(
                color = paintState.effectiveColor(),
                start = Offset(x1, y1),
                end = Offset(x2, y2),
                strokeWidth = paintState.strokeWidth,
                cap = mapStrokeCap(paintState.strokeCap),
                colorFilter = paintState.colorFilter,
                blendMode = paintState.blendMode,
            )
            continue
        }

        // DrawOval (DrawBase4)
        if (op is DrawOval) {
            val style =
                if (paintState.isStroke)
                    Stroke(
                        width = paintState.strokeWidth,
                        cap = mapStrokeCap(paintState.strokeCap),
                        join = mapStrokeJoin(paintState.strokeJoin),
                    )
                else Fill
            // The oval takes x1..y2 from the op data as the two corners of its bounding box.
            val data = readDataReflection(op)
            val brush = paintState.brush
            when {
                brush != null -> {
                    drawOval(
                        brush = brush,
                        topLeft = Offset(data.x1, data.y1),
                        size = Size(data.x2 - data.x1, data.y2 - data.y1),
                        alpha = paintState.alpha,
                        style = style,
                        colorFilter = paintState.colorFilter,
                        blendMode = paintState.blendMode,
                    )
                }
                else -> {
                    drawOval(
                        color = paintState.effectiveColor(),
                        topLeft = Offset(data.x1, data.y1),
                        size = Size(data.x2 - data.x1, data.y2 - data.y1),
                        style = style,
                        colorFilter = paintState.colorFilter,
                        blendMode = paintState.blendMode,
                    )
                }
            }
            continue
        }

        // DrawRoundRect (DrawBase6)
        if (op is DrawRoundRect) {
            val style =
                if (paintState.isStroke)
                    Stroke(
                        width = paintState.strokeWidth,
                        cap = mapStrokeCap(paintState.strokeCap),
                        join = mapStrokeJoin(paintState.strokeJoin),
                    )
                else Fill
            val data = readDataReflection(op)
            // The first four values are two corners, as in DrawRect. v5 and v6 are separate x and
            // y corner radii.
            val x1 = resolveFloat(data.value1, data.v1, read)
            val y1 = resolveFloat(data.value2, data.v2, read)
            val x2 = resolveFloat(data.value3, data.v3, read)
            val y2 = resolveFloat(data.value4, data.v4, read)
            val crx = resolveFloat(data.value5, data.v5, read)
            val cry = resolveFloat(data.value6, data.v6, read)
            val brush = paintState.brush
            when {
                brush != null -> {
                    drawRoundRect(
                        brush = brush,
                        topLeft = Offset(x1, y1),
                        size = Size(x2 - x1, y2 - y1),
                        cornerRadius = CornerRadius(crx, cry),
                        alpha = paintState.alpha,
                        style = style,
                        colorFilter = paintState.colorFilter,
                        blendMode = paintState.blendMode,
                    )
                }
                else -> {
                    drawRoundRect(
                        color = paintState.effectiveColor(),
                        topLeft = Offset(x1, y1),
                        size = Size(x2 - x1, y2 - y1),
                        cornerRadius = CornerRadius(crx, cry),
                        style = style,
                        colorFilter = paintState.colorFilter,
                        blendMode = paintState.blendMode,
                    )
                }
            }
            continue
        }

        // DrawSector / DrawArc (DrawBase6)
        if (op is DrawSector) {
            val style =
                if (paintState.isStroke)
                    Stroke(
                        width = paintState.strokeWidth,
                        cap = mapStrokeCap(paintState.strokeCap),
                        join = mapStrokeJoin(paintState.strokeJoin),
                    )
                else Fill
            // Sector and arc share the same six values: the bounding-box corners, then the start
            // angle and the sweep angle in degrees. Angles follow Compose's drawArc: 0 is at three
            // o'clock and positive values run clockwise.
            val data = readDataReflection(op)
            val left = resolveFloat(data.value1, data.v1, read)
            val top = resolveFloat(data.value2, data.v2, read)
            val right = resolveFloat(data.value3, data.v3, read)
            val bottom = resolveFloat(data.value4, data.v4, read)
            val start = resolveFloat(data.value5, data.v5, read)
            val sweep = resolveFloat(data.value6, data.v6, read)
            val brush = paintState.brush
            when {
                brush != null -> {
                    // useCenter = true closes the arc through the oval's centre, giving a pie
                    // wedge. DrawArc below differs only in setting it to false.
                    drawArc(
                        brush = brush,
                        startAngle = start,
                        sweepAngle = sweep,
                        useCenter = true,
                        topLeft = Offset(left, top),
                        size = Size(right - left, bottom - top),
                        alpha = paintState.alpha,
                        style = style,
                        colorFilter = paintState.colorFilter,
                        blendMode = paintState.blendMode,
                    )
                }
                else -> {
                    drawArc(
                        color = paintState.effectiveColor(),
                        startAngle = start,
                        sweepAngle = sweep,
                        useCenter = true,
                        topLeft = Offset(left, top),
                        size = Size(right - left, bottom - top),
                        style = style,
                        colorFilter = paintState.colorFilter,
                        blendMode = paintState.blendMode,
                    )
                }
            }
            continue
        }

        if (op is DrawArc) {
            val style =
                if (paintState.isStroke)
                    Stroke(
                        width = paintState.strokeWidth,
                        cap = mapStrokeCap(paintState.strokeCap),
                        join = mapStrokeJoin(paintState.strokeJoin),
                    )
                else Fill
            val data = readDataReflection(op)
            val left = resolveFloat(data.value1, data.v1, read)
            val top = resolveFloat(data.value2, data.v2, read)
            val right = resolveFloat(data.value3, data.v3, read)
            val bottom = resolveFloat(data.value4, data.v4, read)
            val start = resolveFloat(data.value5, data.v5, read)
            val sweep = resolveFloat(data.value6, data.v6, read)
            val brush = paintState.brush
            when {
                brush != null -> {
                    drawArc(
                        brush = brush,
                        startAngle = start,
                        sweepAngle = sweep,
                        useCenter = false,
                        topLeft = Offset(left, top),
                        size = Size(right - left, bottom - top),
                        alpha = paintState.alpha,
                        style = style,
                        colorFilter = paintState.colorFilter,
                        blendMode = paintState.blendMode,
                    )
                }
                else -> {
                    drawArc(
                        color = paintState.effectiveColor(),
                        startAngle = start,
                        sweepAngle = sweep,
                        useCenter = false,
                        topLeft = Offset(left, top),
                        size = Size(right - left, bottom - top),
                        style = style,
                        colorFilter = paintState.colorFilter,
                        blendMode = paintState.blendMode,
                    )
                }
            }
            continue
        }

        // DrawBitmap
        if (op is DrawBitmap) {
            val data = readDataReflection(op)
            // Destination corners of the bitmap; the output fields are used unless a raw field is
            // NaN-encoded.
            val left = resolveFloat(data.left, data.outputLeft, read)
            val top = resolveFloat(data.top, data.outputTop, read)
            val right = resolveFloat(data.right, data.outputRight, read)
            val bottom = resolveFloat(data.bottom, data.outputBottom, read)
            // A bitmap that cannot be resolved skips this op instead of failing.
            val bitmap = resolveCanvasImage(graph, remoteContext, data.id) ?: continue
            // A destination with positive size stretches the whole bitmap into it, with
            // coordinates truncated to whole pixels (a left of 10.7 becomes 10). A zero or
            // negative size draws the bitmap unscaled with its top-left at (left, top).
            if (right - left > 0f && bottom - top > 0f) {
                drawImage(
                    image = bitmap,
                    srcOffset = IntOffset.Zero,
                    srcSize = IntSize(bitmap.width, bitmap.height),
                    dstOffset = IntOffset(left.toInt(), top.toInt()),
                    dstSize = IntSize((right - left).toInt(), (bottom - top).toInt()),
                    alpha = paintState.alpha,
                    colorFilter = paintState.colorFilter,
                    blendMode = paintState.blendMode,
                )
            } else {
                drawImage(
                    image = bitmap,
                    topLeft = Offset(left, top),
                    alpha = paintState.alpha,
                    colorFilter = paintState.colorFilter,
                    blendMode = paintState.blendMode,
                )
            }
            continue
        }

        // DrawPath
        if (op is DrawPath) {
            val data = readDataReflection(op)
            // The path is fetched by id from the remote state, using the op's start and end
            // values. The clip and text-on-path branches call the same helper with 0 and 1.
            val composePath =
                getPath(remoteContext.mRemoteComposeState, data.id, data.start, data.end)

            val drawStyle =
                if (paintState.isStroke)
                    Stroke(
                        width = paintState.strokeWidth,
                        cap = mapStrokeCap(paintState.strokeCap),
                        join = mapStrokeJoin(paintState.strokeJoin),
                    )
                else Fill

            // Brush draws pass alpha separately; colour draws rely on effectiveColor().
            when (val brush = paintState.brush) {
                null ->
                    drawPath(
                        path = composePath,
                        color = paintState.effectiveColor(),
                        style = drawStyle,
                        colorFilter = paintState.colorFilter,
                        blendMode = paintState.blendMode,
                    )
                else ->
                    drawPath(
                        path = composePath,
                        brush = brush,
                        alpha = paintState.alpha,
                        style = drawStyle,
                        colorFilter = paintState.colorFilter,
                        blendMode = paintState.blendMode,
                    )
            }
            continue
        }

        // Matrix operations
        if (op is MatrixSave) {
            // Explicit saves and restores go straight to the canvas and are not counted in
            // canvasLevel, so the operation list itself must balance them.
            drawContext.canvas.save()
            continue
        }
        if (op is MatrixRestore) {
            drawContext.canvas.restore()
            continue
        }
        if (op is MatrixTranslate) {
            val data = readDataReflection(op)
            val x = resolveFloat(data.value1, data.v1, read)
            val y = resolveFloat(data.value2, data.v2, read)
            // Each transform op multiplies into the current canvas transform. It affects every
            // later draw until a restore pops it.
            drawContext.transform.translate(x, y)
            continue
        }
        if (op is MatrixScale) {
            val data = readDataReflection(op)
            val sx = resolveFloat(data.x1Value, data.x1, read)
            val sy = resolveFloat(data.y1Value, data.y1, read)
            val cx = resolveFloat(data.x2Value, data.x2, read)
            val cy = resolveFloat(data.y2Value, data.y2, read)
            // The scale factors come from the first pair of values and the pivot from the second.
            // sx=2, sy=2 around (50,50) maps (60,50) to (70,50).
            drawContext.transform.scale(sx, sy, Offset(cx, cy))
            continue
        }
        if (op is MatrixRotate) {
            val data = readDataReflection(op)
            val degrees = resolveFloat(data.value1, data.v1, read)
            val cx = resolveFloat(data.value2, data.v2, read)
            val cy = resolveFloat(data.value3, data.v3, read)
            // Rotation is in degrees about (cx, cy). 90 degrees about the origin turns (10,0) into
            // (0,10) in screen coordinates.
            drawContext.transform.rotate(degrees, Offset(cx, cy))
            continue
        }
        if (op is MatrixSkew) {
            val data = readDataReflection(op)
            val skewX = resolveFloat(data.value1, data.v1, read)
            val skewY = resolveFloat(data.value2, data.v2, read)
            // No direct helper on Compose's DrawTransform; multiply a skew matrix in.
            val m = Matrix()
            // Matrix() starts as the identity, so only the two off-diagonal entries change. With
            // both skews at zero the transform is unchanged.
            m[1, 0] = skewX
            m[0, 1] = skewY
            drawContext.transform.transform(m)
            continue
        }
        if (op is ClipRect) {
            val data = readDataReflection(op)
            val x1 = resolveFloat(data.x1Value, data.x1, read)
            val y1 = resolveFloat(data.y1Value, data.y1, read)
            val x2 = resolveFloat(data.x2Value, data.x2, read)
            val y2 = resolveFloat(data.y2Value, data.y2, read)
            // The clip rectangle is given by two corners and is intersected with the current clip.
            // It stays in effect until a restore.
            drawContext.canvas.clipRect(x1, y1, x2, y2)
            continue
        }
        if (op is ClipPath) {
            val data = readData(op)
            val pathId = data.id
            val regionOp = data.regionOp
            val composePath = getPath(remoteContext.mRemoteComposeState, pathId, 0f, 1f)
            // A region op of 1 subtracts the path from the clip; every other value intersects the
            // clip with it. The whole path, from 0 to 1, is used.
            val clipOp = if (regionOp == 1) ClipOp.Difference else ClipOp.Intersect
            drawContext.canvas.clipPath(composePath, clipOp)
            continue
        }

        // Text operations — apply the start/end char-range slice before measuring.
        if (op is DrawText) {
            // Missing text skips the op before any slicing or measuring.
            val textRaw = read.getText(op.mTextID) ?: continue
            val len = textRaw.length
            // Slicing examples for "Hello": mStart=1 with mEnd=-1 gives "ello", and mEnd=3 gives
            // "el". An mEnd past the length is treated like -1, and an mStart past the end yields
            // an empty string.
            val start = op.mStart.coerceIn(0, len)
            val end =
                if (op.mEnd != -1 && op.mEnd <= len) op.mEnd.coerceIn(start, len) else len
            val text = textRaw.substring(start, end)
            // A NaN text size suppresses the draw. This check runs after slicing but before the
            // text is measured.
            if (paintState.textSize.isNaN()) continue
            val x = resolveFloat(op.mX, op.mOutX, read)
            val y = resolveFloat(op.mY, op.mOutY, read)

            // The text is measured as a single paragraph with the paint's text style, and only the
            // first line's baseline is used for placement.
            val textStyle = paintState.toTextStyle(this)
            val textLayoutResult =
                textMeasurer.measure(
                    text = text,
                    style = textStyle,
                )
            // Position text at the baseline. The converted mOutY is the baseline
            // position, but drawText uses the text's top-left. Shift up by the
            // first-line baseline to get the correct top-left origin.
            val baseline = textLayoutResult.getLineBaseline(0)
            // For example, y=100 with a first-line baseline 30 px below the layout top gives a
            // top-left y of 70.
            val topLeft = Offset(x, y - baseline)

            drawText(
                textLayoutResult = textLayoutResult,
                topLeft = topLeft,
            )
            continue
        }

        if (op is DrawTextOnPath) {
            val text = read.getText(op.mTextId) ?: continue
            if (paintState.textSize.isNaN()) continue
            val data = readData(op)
            // The path id may name a slot in the read context's integer state, and is resolved
            // there before the path is fetched.
            val pathId = derefId(data.pathId, read)
            val hOffset = data.hOffset
            val vOffset = data.vOffset
            val composePath = getPath(remoteContext.mRemoteComposeState, pathId, 0f, 1f)
            drawTextOnPathPlatform(
                scope = this,
                text = text,
                path = composePath,
                hOffset = hOffset,
                vOffset = vOffset,
                paint = paintState.toTextPaintSpec(),
                remoteContext = read,
            )
            continue
        }

        if (op is DrawTextAnchored) {
            // Start/end trimming is not implemented.
            val data = readData(op)
            val textId = data.textId
            val text = read.getText(textId)
            if (text != null) {
                if (paintState.textSize.isNaN()) continue
                val flags = data.flags
                // Flag bit 0x08 selects baseline alignment for the vertical placement below.
                val baseline = (flags and 0x08) != 0

                val paint = paintState.toTextPaintSpec()
                // The ink bounds' left and top are used below as offsets from the drawing origin,
                // so the painted ink, not the origin, is what gets anchored.
                val bounds = measureTextInkBounds(text, paint, read)

                val outX = data.x
                val outY = data.y
                val outPanX = data.panX
                val outPanY = data.panY
                val textWidth = bounds.width
                val textHeight = bounds.height
                // A horizontal pan of -1, 0 or 1 puts the ink's left edge, centre or right edge at
                // x. With width 100 and left 0, pan -1 gives an offset of 0, pan 0 gives -50 and
                // pan 1 gives -100.
                val hOffset = -textWidth * (1f + outPanX) / 2f - bounds.left
                val drawX = outX + hOffset
                // A NaN vertical pan keeps the given y unchanged.
                val drawY =
                    if (outPanY.isNaN()) {
                        outY
                    } else {
                        // Vertical example: height 20, top -15, panY 0 and no baseline flag give
                        // outY - 10 + 15. The origin lands 5 below outY and the ink spans outY-10
                        // to outY+10. With the baseline flag, the last term is +10 instead.
                        outY - textHeight * (1f - outPanY) / 2f +
                            (if (baseline) textHeight / 2f else -bounds.top)
                    }

                drawTextAtOriginPlatform(
                    scope = this,
                    text = text,
                    x = drawX,
                    y = drawY,
                    paint = paint,
                    remoteContext = read,
                )
            }
            continue
        }

        // TextMeasure — measure text and store the requested metric dimension
        if (op is TextMeasure) {
            // Missing text is measured as the empty string, so the op still produces a
            // measurement.
            val text = read.getText(op.mTextId) ?: ""

            val paint = paintState.toTextPaintSpec()
            val measured = measureTextBounds(text, paint, read)

            // When the type's low byte names none of the six metrics, the result is null. Nothing
            // is stored and any earlier value under mId stays.
            val result = selectTextMeasureResult(op.mType, measured)

            if (result != null) {
                remoteContext.loadFloat(op.mId, result)
            }
            continue
        }

        // Bitmap draws
        if (op is DrawBitmapScaled) {
            val data = readDataReflection(op)
            // Dereference bitmap ID: bit 30 set → look up the id in the shared integer state.
            // The lookup always goes to remoteContext's integer state.
            val resolvedImageId = derefId(data.imageId, remoteContext)
            val bitmap = resolveCanvasImage(graph, remoteContext, resolvedImageId) ?: continue
            val sl = resolveFloat(data.srcLeft, data.outSrcLeft, read)
            val st = resolveFloat(data.srcTop, data.outSrcTop, read)
            val sr = resolveFloat(data.srcRight, data.outSrcRight, read)
            val sb = resolveFloat(data.srcBottom, data.outSrcBottom, read)
            val dl = resolveFloat(data.dstLeft, data.outDstLeft, read)
            val dt = resolveFloat(data.dstTop, data.outDstTop, read)
            val dr = resolveFloat(data.dstRight, data.outDstRight, read)
            val db = resolveFloat(data.dstBottom, data.outDstBottom, read)
            val scaleFactor = resolveFloat(data.scaleFactor, data.outScaleFactor, read)

            // setup receives the resolved source rectangle, destination rectangle, scale type and
            // factor. The draw below uses its mFinalDst fields, not the raw destination, as the
            // destination rectangle.
            val imageScaling = ImageScaling()
            imageScaling.setup(
                /* srcLeft = */ sl,
                /* srcTop = */ st,
                /* srcRight = */ sr,
                /* srcBottom = */ sb,
                /* dstLeft = */ dl,
                /* dstTop = */ dt,
                /* dstRight = */ dr,
                /* dstBottom = */ db,
                /* type = */ data.scaleType,
                /* scaleFactor = */ scaleFactor,
            )

            // Clip to destination rect to prevent bitmap bleeding outside layout bounds
            drawContext.canvas.save()
            // The clip, together with the surrounding save and restore, is local to this op. A
            // fitted rectangle that extends past the destination is cut at its edges, and the clip
            // does not carry over to later ops.
            drawContext.canvas.clipRect(dl, dt, dr, db)
            // Source and destination are truncated to whole pixels. A source from 0.9 to 10.5
            // becomes offset 0 and size 9, since 10.5 - 0.9 = 9.6 truncates to 9.
            drawImage(
                image = bitmap,
                srcOffset = IntOffset(sl.toInt(), st.toInt()),
                srcSize = IntSize((sr - sl).toInt(), (sb - st).toInt()),
                dstOffset =
                    IntOffset(
                        imageScaling.mFinalDstLeft.toInt(),
                        imageScaling.mFinalDstTop.toInt(),
                    ),
                dstSize =
                    IntSize(
                        (imageScaling.mFinalDstRight - imageScaling.mFinalDstLeft).toInt(),
                        (imageScaling.mFinalDstBottom - imageScaling.mFinalDstTop).toInt(),
                    ),
                alpha = paintState.alpha,
                colorFilter = paintState.colorFilter,
                blendMode = paintState.blendMode,
            )
            drawContext.canvas.restore()
            continue
        }

        if (op is DrawBitmapInt) {
            val data = readData(op)
            // Dereference bitmap ID through shared state (bit 30 = DEREFERENCE flag).
            val resolvedImageId = derefId(data.imageId, read)
            val bitmap = resolveCanvasImage(graph, remoteContext, resolvedImageId) ?: continue
            val sl = data.srcLeft
            val st = data.srcTop
            val sr = data.srcRight
            val sb = data.srcBottom
            val dl = data.dstLeft
            val dt = data.dstTop
            val dr = data.dstRight
            val db = data.dstBottom
            val dstW = dr - dl
            val dstH = db - dt
            // A zero or negative destination width or height skips the op. The source size is
            // passed through as given.
            if (dstW <= 0 || dstH <= 0) continue
            drawImage(
                image = bitmap,
                srcOffset = IntOffset(sl, st),
                srcSize = IntSize(sr - sl, sb - st),
                dstOffset = IntOffset(dl, dt),
                dstSize = IntSize(dstW, dstH),
                alpha = paintState.alpha,
                colorFilter = paintState.colorFilter,
                blendMode = paintState.blendMode,
            )
            continue
        }

        if (op is DrawTweenPath) {
            val data = readData(op)
            // Both path ids may be dereferenced. getTweenPath combines the pair using the tween
            // amount and the start/stop range, and the result is painted with the same stroke/fill
            // and brush rules as DrawPath.
            val id1 = derefId(data.path1Id, read)
            val id2 = derefId(data.path2Id, read)
            val tween = data.tween
            val start = data.start
            val stop = data.stop
            val composePath =
                getTweenPath(remoteContext.mRemoteComposeState, id1, id2, tween, start, stop)
            val drawStyle =
                if (paintState.isStroke)
                    Stroke(
                        width = paintState.strokeWidth,
                        cap = mapStrokeCap(paintState.strokeCap),
                        join = mapStrokeJoin(paintState.strokeJoin),
                    )
                else Fill
            when (val brush = paintState.brush) {
                null ->
                    drawPath(
                        path = composePath,
                        color = paintState.effectiveColor(),
                        style = drawStyle,
                        colorFilter = paintState.colorFilter,
                        blendMode = paintState.blendMode,
                    )
                else ->
                    drawPath(
                        path = composePath,
                        brush = brush,
                        alpha = paintState.alpha,
                        style = drawStyle,
                        colorFilter = paintState.colorFilter,
                        blendMode = paintState.blendMode,
                    )
            }
            continue
        }

        // DrawToBitmap — render subsequent ops into an offscreen ImageBitmap.
        // When the bitmap id is 0, drawing goes back to the main canvas.
        if (op is DrawToBitmap) {
            val data = readData(op)
            val bitmapId = derefId(data.bitmapId, read)
            val mode = data.mode
            val color = data.color
            // Save main canvas on first offscreen detection
            if (mainCanvas == null) mainCanvas = drawContext.canvas
            // Bitmap id 0 means switch back to the recorded canvas; it is not a drawing target.
            if (bitmapId == 0) {
                // Restore main canvas — subsequent ops draw to screen
                drawContext.canvas = mainCanvas
                continue
            }
            // Mode bit 0 becomes the initialize flag passed along with the op's colour: modes 1
            // and 3 set it, modes 0 and 2 do not.
            val target =
                prepareOffscreenTarget(
                    remoteContext = remoteContext,
                    bitmapId = bitmapId,
                    color = color,
                    initialize = (mode and 0b01) != 0,
                )
            // If no target comes back, the canvas stays as it was, and following draws go to
            // whichever canvas was already active.
            if (target != null) {
                // Swap the active canvas to a fresh one wrapping the offscreen ImageBitmap.
                // Subsequent DrawX ops will draw into the bitmap until the main canvas is
                // restored by a bitmap id of 0 or at the end of this function.
                drawContext.canvas = Canvas(target)
            }
            continue
        }

        // Draw path on circle arc — reconstruct circular path, handle alignment
        if (op is DrawTextOnCircle) {
            val text = read.getText(op.mTextId)
            if (text != null) {
                if (paintState.textSize.isNaN()) continue
                val data = readData(op)
                val centerX = data.centerX
                val centerY = data.centerY
                val radius = data.radius
                val startAngle = data.startAngle
                val warpRadiusOffset = data.warpRadiusOffset
                val alignment = data.alignment
                val placement = data.placement
                val paint = paintState.toTextPaintSpec()
                // The text width in pixels determines how much of the circle the text covers.
                val textPathLength = measureTextWidth(text, paint, read)

                val effectiveRadius = radius + warpRadiusOffset
                val isOutside = (placement == DrawTextOnCircle.Placement.OUTSIDE)
                // The arc angle is length over radius in radians, converted to degrees. 100 px of
                // text on an effective radius of 50 gives 2 rad, about 114.6 degrees.
                var sweepAngle =
                    Math.toDegrees((textPathLength / effectiveRadius).toDouble()).toFloat()
                var computedStartAngle: Float
                if (!isOutside) {
                    computedStartAngle = startAngle
                    // Inside placement runs the arc with a negative sweep, counter-clockwise in
                    // Compose's convention. For that reason the alignment shifts below are added
                    // to the start angle rather than subtracted.
                    sweepAngle = -sweepAngle
                    when (alignment) {
                        DrawTextOnCircle.Alignment.CENTER ->
                            computedStartAngle = startAngle + Math.abs(sweepAngle) / 2f
                        DrawTextOnCircle.Alignment.END ->
                            computedStartAngle = startAngle + Math.abs(sweepAngle)
                        else -> computedStartAngle = startAngle
                    }
                } else {
                    computedStartAngle = startAngle
                    when (alignment) {
                        DrawTextOnCircle.Alignment.CENTER ->
                            computedStartAngle = startAngle - sweepAngle / 2f
                        DrawTextOnCircle.Alignment.END ->
                            computedStartAngle = startAngle - sweepAngle
                        else -> computedStartAngle = startAngle
                    }
                }
                // Bounding square of the circle at the effective radius. warpRadiusOffset changes
                // the radius used for both the sweep and the path.
                val left = centerX - effectiveRadius
                val top = centerY - effectiveRadius
                val right = centerX + effectiveRadius
                val bottom = centerY + effectiveRadius
                val arcPath =
                    Path().also {
                        it.addArc(
                            Rect(left, top, right, bottom),
                            computedStartAngle,
                            sweepAngle,
                        )
                    }
                // The text follows the constructed arc with no extra horizontal or vertical
                // offset.
                drawTextOnPathPlatform(
                    scope = this,
                    text = text,
                    path = arcPath,
                    hOffset = 0f,
                    vOffset = 0f,
                    paint = paint,
                    remoteContext = read,
                )
            }
            continue
        }

        // Bitmap font text (font looked up from the remote context)
        if (op is DrawBitmapFontText) {
            val data = readData(op)
            val textId = data.textId
            val fontId = data.fontId
            val text = read.getText(textId)
            // Fonts are looked up in remoteContext as objects. Anything that is not BitmapFontData
            // skips the op, as missing text does.
            val font = remoteContext.getObject(fontId) as? BitmapFontData
            if (text != null && font != null) {
                // Slice [start, end) before laying out glyphs.
                val rawStart = data.start
                val rawEnd = data.end
                // When end is valid, start is clamped to [0, length] and end to [start, length];
                // otherwise everything from the clamped start is kept. "Hello" with start 2 and
                // end -1 gives "llo"; start 1 and end 3 gives "el".
                val text =
                    if (rawEnd != -1 && rawEnd <= text.length) {
                        val from = rawStart.coerceIn(0, text.length)
                        text.substring(
                            from,
                            rawEnd.coerceIn(from, text.length),
                        )
                    } else {
                        text.substring(rawStart.coerceIn(0, text.length))
                    }
                val kerningTable = font.getKerningTable()

                val y = data.y
                val glyphSpacing = data.glyphSpacing
                var x = data.x
                var prevChars = ""
                var i = 0
                // i advances by each glyph's own character count, so one glyph can consume several
                // characters of the text.
                while (i < text.length) {
                    val glyph = font.lookupGlyph(text, i)
                    // An unmatched position advances one character, draws nothing and clears the
                    // kerning history, so no kerning pair spans it.
                    if (glyph == null || glyph.mChars.isNullOrEmpty()) {
                        i++
                        prevChars = ""
                        continue
                    }
                    val charLen = glyph.mChars.length
                    i += charLen

                    // A bitmap id of -1 marks a glyph with no image. Its characters still become
                    // the kerning predecessor of the next glyph.
                    if (glyph.mBitmapId == -1) {
                        // Space character — advance x by margins only
                        x += glyph.mMarginLeft + glyph.mMarginRight
                        prevChars = glyph.mChars
                        continue
                    }

                    x += glyph.mMarginLeft

                    // Apply kerning
                    if (kerningTable != null) {
                        // The kerning key is the previous glyph's characters followed by this
                        // glyph's.
                        val kernKey = prevChars + glyph.mChars
                        // For example, after "A", drawing "V" looks up the key "AV". A missing
                        // entry leaves x unchanged.
                        val kern = kerningTable.get(kernKey)
                        if (kern != null) x += kern.toFloat()
                    }

                    val glyphBitmapImage = resolveImage(remoteContext, glyph.mBitmapId)
                    if (glyphBitmapImage != null &&
                        glyph.mBitmapWidth > 0 &&
                        glyph.mBitmapHeight > 0
                    ) {
                        // The whole glyph bitmap is scaled into mBitmapWidth by mBitmapHeight at
                        // (x, y + top margin), truncated to whole pixels. Only the blend mode is
                        // taken from the paint.
                        drawImage(
                            image = glyphBitmapImage,
                            srcOffset = IntOffset.Zero,
                            srcSize = IntSize(glyphBitmapImage.width, glyphBitmapImage.height),
                            dstOffset = IntOffset(x.toInt(), (y + glyph.mMarginTop).toInt()),
                            dstSize = IntSize(glyph.mBitmapWidth, glyph.mBitmapHeight),
                            blendMode = paintState.blendMode,
                        )
                    }

                    // Advance example: x=0, left margin 1, no kern, width 10, right margin 2 and
                    // spacing 1 draws the glyph at 1 and leaves x at 14. Glyphs skipped for a zero
                    // size or a missing bitmap still advance.
                    x += glyph.mBitmapWidth + glyph.mMarginRight + glyphSpacing
                    prevChars = glyph.mChars
                }
            }
            continue
        }

        if (op is DrawBitmapTextAnchored) {
            val data = readData(op)
            val textId = data.textId
            val fontId = data.fontId
            val text = read.getText(textId)
            val font = remoteContext.getObject(fontId) as? BitmapFontData
            if (text != null && font != null) {
                val rawStart = data.start
                val rawEnd = data.end
                // Here any negative end, not just -1, means "to the end". Start is clamped into
                // [0, sliceEnd], so start 7 on "Hello" gives "" and start 1 with end 3 gives "el".
                val sliceEnd = if (rawEnd >= 0 && rawEnd <= text.length) rawEnd else text.length
                val text =
                    text.substring(
                        rawStart.coerceIn(0, sliceEnd),
                        sliceEnd,
                    )
                val kerningTable = font.getKerningTable()
                val glyphSpacing = data.glyphSpacing

                // Measure text dimensions
                var textWidth = 0f
                var minTop = 1000f
                var maxHeight = -Float.MAX_VALUE

                var i = 0
                var prevChars = ""
                // This first pass measures with the same advance and kerning rules as the drawing
                // pass below. The two loops must be changed together, or the anchor will not match
                // what is drawn.
                while (i < text.length) {
                    val glyph = font.lookupGlyph(text, i)
                    if (glyph == null || glyph.mChars.isNullOrEmpty()) {
                        i++
                        prevChars = ""
                        continue
                    }
                    i += glyph.mChars.length

                    // Measured as drawn below: spaces take their margins only, glyphs their
                    // kerning and the glyph spacing too.
                    textWidth += glyph.mMarginLeft + glyph.mMarginRight
                    if (glyph.mBitmapId != -1) {
                        textWidth += glyph.mBitmapWidth + glyphSpacing
                        val kern = kerningTable?.get(prevChars + glyph.mChars)
                        if (kern != null) textWidth += kern.toFloat()
                    }
                    prevChars = glyph.mChars
                    maxHeight =
                        maxOf(
                            maxHeight,
                            (glyph.mBitmapHeight + glyph.mMarginTop + glyph.mMarginBottom).toFloat(),
                        )
                    // The tallest glyph box (bitmap height plus top and bottom margins) and the
                    // smallest top margin are tracked over every matched glyph, including
                    // image-less ones.
                    minTop = minOf(minTop, glyph.mMarginTop.toFloat())
                }

                val panX = data.panX
                val panY = data.panY
                // For example, a tallest box of 22 with a smallest top margin of 2 gives a text
                // height of 20.
                val textHeight = maxHeight - minTop
                // This uses the same pan rule as DrawTextAnchored: panX -1 keeps the left edge at
                // data.x, 0 centres the text on it, and 1 ends the text there.
                val hOffset = -textWidth * (1f + panX) / 2f
                // Vertical example: height 20, minTop 2 and panY 0 give -10 - 2 = -12. drawY is
                // then 12 above data.y, and each glyph adds its own top margin.
                val vOffset = -textHeight * (1f - panY) / 2f - minTop
                val drawX = data.x + hOffset
                val drawY = data.y + vOffset

                var currentX = drawX
                prevChars = ""
                i = 0
                // The drawing pass restarts from the anchored origin with a fresh kerning history.
                while (i < text.length) {
                    val glyph = font.lookupGlyph(text, i)
                    if (glyph == null || glyph.mChars.isNullOrEmpty()) {
                        i++
                        prevChars = ""
                        continue
                    }
                    i += glyph.mChars.length

                    if (glyph.mBitmapId == -1) {
                        currentX += glyph.mMarginLeft + glyph.mMarginRight
                        prevChars = glyph.mChars
                        continue
                    }

                    currentX += glyph.mMarginLeft

                    if (kerningTable != null) {
                        val kernKey = prevChars + glyph.mChars
                        val kern = kerningTable.get(kernKey)
                        if (kern != null) currentX += kern.toFloat()
                    }

                    val glyphBitmapImage = resolveImage(remoteContext, glyph.mBitmapId)
                    if (glyphBitmapImage != null &&
                        glyph.mBitmapWidth > 0 &&
                        glyph.mBitmapHeight > 0
                    ) {
                        // Each glyph bitmap is stretched to the glyph's declared size at its
                        // truncated position.
                        drawImage(
                            image = glyphBitmapImage,
                            srcOffset = IntOffset.Zero,
                            srcSize = IntSize(glyphBitmapImage.width, glyphBitmapImage.height),
                            dstOffset =
                                IntOffset(
                                    currentX.toInt(),
                                    (drawY + glyph.mMarginTop).toInt(),
                                ),
                            dstSize = IntSize(glyph.mBitmapWidth, glyph.mBitmapHeight),
                            blendMode = paintState.blendMode,
                        )
                    }

                    currentX += glyph.mBitmapWidth + glyph.mMarginRight + glyphSpacing
                    prevChars = glyph.mChars
                }
            }
            continue
        }

        if (op is DrawBitmapFontTextOnPath) {
            val data = readData(op)
            val textId = data.textId
            val fontId = data.fontId
            val text = read.getText(textId)
            val font = remoteContext.getObject(fontId) as? BitmapFontData
            if (text != null && font != null) {
                val rawStart = data.start
                val rawEnd = data.end
                val text =
                    if (rawEnd != -1 && rawEnd <= text.length) {
                        val from = rawStart.coerceIn(0, text.length)
                        text.substring(
                            from,
                            rawEnd.coerceIn(from, text.length),
                        )
                    } else {
                        text.substring(rawStart.coerceIn(0, text.length))
                    }
                val kerningTable = font.getKerningTable()
                val yAdj = data.yAdj
                val glyphSpacing = data.glyphSpacing

                // Measure total text width
                var textWidth = 0f
                var prevChars = ""
                var measurePos = 0
                // Width here follows the same rules as the placement loop below. An image-less
                // glyph adds its margins; any other glyph adds its left margin, kerning, width,
                // right margin and spacing.
                while (measurePos < text.length) {
                    val glyph = font.lookupGlyph(text, measurePos)
                    if (glyph == null || glyph.mChars.isNullOrEmpty()) {
                        measurePos++
                        prevChars = ""
                        continue
                    }
                    measurePos += glyph.mChars.length
                    // In this op an image-less glyph clears the kerning history, in both this loop
                    // and the placement loop, so no pair is kerned across it.
                    if (glyph.mBitmapId == -1) {
                        // Space character
                        textWidth += glyph.mMarginLeft + glyph.mMarginRight
                        prevChars = ""
                        continue
                    }
                    textWidth += glyph.mMarginLeft
                    if (kerningTable != null) {
                        val kernKey = prevChars + glyph.mChars
                        val kern = kerningTable.get(kernKey)
                        if (kern != null) textWidth += kern.toFloat()
                    }
                    textWidth += glyph.mBitmapWidth + glyph.mMarginRight + glyphSpacing
                    prevChars = glyph.mChars
                }
                // The path id may be dereferenced through the read context, and the whole path is
                // measured as an open contour.
                val resolvedPathId = derefId(data.pathId, read)
                val composePath =
                    getPath(remoteContext.mRemoteComposeState, resolvedPathId, 0f, 1f)
                val pathMeasure = PathMeasure()
                pathMeasure.setPath(composePath, false)
                // The path's arc length is combined with textWidth to map glyph offsets onto the
                // path.
                val arcLength = pathMeasure.length

                // Nothing to place or no path to place it on; also avoids dividing by zero below.
                if (textWidth <= 0f || arcLength <= 0f) continue

                var hOffset = 0f
                prevChars = ""
                var i = 0
                while (i < text.length) {
                    val glyph = font.lookupGlyph(text, i)
                    if (glyph == null || glyph.mChars.isNullOrEmpty()) {
                        i++
                        prevChars = ""
                        continue
                    }
                    i += glyph.mChars.length

                    if (glyph.mBitmapId == -1) {
                        // Space character — advance hOffset by margins only
                        hOffset += glyph.mMarginLeft + glyph.mMarginRight
                        prevChars = ""
                        continue
                    }

                    hOffset += glyph.mMarginLeft

                    // Apply kerning
                    if (kerningTable != null) {
                        val kernKey = prevChars + glyph.mChars
                        val kern = kerningTable.get(kernKey)
                        if (kern != null) hOffset += kern.toFloat()
                    }

                    // Place each glyph by its centre along the path.
                    val t = (hOffset + glyph.mBitmapWidth * 0.5f) / textWidth
                    val bmp = resolveImage(remoteContext, glyph.mBitmapId)

                    if (bmp != null && glyph.mBitmapWidth > 0 && glyph.mBitmapHeight > 0) {
                        // Each glyph's centre sits at the same fraction of the path as of the
                        // text, with t = (offset + half width) / textWidth. With textWidth 200,
                        // arc length 400, offset 50 and width 20, t is 0.3 and the centre lands
                        // 120 along the path, so the text always spans the full path length.
                        val pos = pathMeasure.getPosition(t * arcLength)
                        val tan = pathMeasure.getTangent(t * arcLength)
                        // The tangent direction, in degrees, rotates the glyph so it follows the
                        // path at that point.
                        val angle =
                            Math.toDegrees(Math.atan2(tan.y.toDouble(), tan.x.toDouble())).toFloat()

                        val cx = pos.x
                        val cy = pos.y
                        // Transform order: move to the path point, rotate to the tangent, then
                        // shift left by half the glyph width and down by yAdj plus the top margin.
                        // In the rotated frame, the path point ends up horizontally centred above
                        // the glyph's top edge.
                        val matrix = Matrix()
                        matrix.translate(cx, cy)
                        matrix.rotateZ(angle)

                        val previousSize = drawContext.size
                        // The save comes before any change, and the restore runs in finally, so
                        // one glyph's rotation and scale never carry into the next even if drawing
                        // throws. drawContext.size is put back as well.
                        drawContext.canvas.save()
                        try {
                            drawContext.transform.transform(matrix)
                            drawContext.transform.translate(
                                -(glyph.mBitmapWidth * 0.5f),
                                yAdj + glyph.mMarginTop,
                            )
                            // The bitmap is drawn at its natural size under a scale that maps it
                            // onto mBitmapWidth by mBitmapHeight. A 20 px wide bitmap for a 10 px
                            // glyph gets a scaleX of 0.5.
                            val scaleX = glyph.mBitmapWidth.toFloat() / bmp.width
                            val scaleY = glyph.mBitmapHeight.toFloat() / bmp.height
                            // Scale around the glyph's local origin.
                            drawContext.transform
                                .scale(scaleX, scaleY, pivot = Offset.Zero)
                            // Only the paint alpha is applied to this draw.
                            drawImage(
                                image = bmp,
                                topLeft = Offset.Zero,
                                alpha = paintState.alpha,
                            )
                        } finally {
                            drawContext.canvas.restore()
                            drawContext.size = previousSize
                        }
                    }

                    // The advance matches the measuring loop, including for glyphs that were not
                    // drawn, which keeps the t fractions consistent with textWidth.
                    hOffset += glyph.mBitmapWidth + glyph.mMarginRight + glyphSpacing
                    prevChars = glyph.mChars
                }
            }
            continue
        }

        // DrawContent for layout managers (Box, etc.)
        if (op is DrawContent) {
            // The caller's callback draws child content at exactly this point in the op order. By
            // default it does nothing.
            onDrawContent()
            continue
        }

        if (op is PathData) {
            // Path data is applied to remoteContext before any later op looks paths up by id.
            op.apply(remoteContext)
            continue
        }

        // ComponentValue — write the current draw size into the remote context
        // (type 0 = width, type 1 = height).
        if (op is ComponentValue) {
            // Sizes come from this DrawScope in pixels; any type other than 0 or 1 stores nothing.
            // This is the last branch, so no continue is needed.
            val w = size.width
            val h = size.height
            when (op.type) {
                0 -> remoteContext.loadFloat(op.valueId, w)
                1 -> remoteContext.loadFloat(op.valueId, h)
            }
        }
    }

    // Restore the main canvas if any ops in this sub-list left it swapped
    if (mainCanvas != null) {
        // Puts back the canvas that was active at this call's first DrawToBitmap, so offscreen
        // drawing started here never outlives the call. Calls that never went offscreen leave the
        // canvas alone.
        drawContext.canvas = mainCanvas
    }
}

/**
 * Picks the metric requested by a TextMeasure [type] from [measured]. The bits above the low byte
 * hold flags adjusting the bounds; the low byte selects the metric.
 */
fun selectTextMeasureResult(type: Int, measured: TextMeasureBounds): Float? {
    // The flags are everything above the low byte. Type 0x400, for example, has flag 4 and metric
    // 0, and returns the advance as the width.
    val flags = type shr 8
    var left = measured.left
    var right = measured.right
    var top = measured.top
    var bottom = measured.bottom

    // Flag 4 wins over flag 1, making left 0 and right the advance. With only flag 1, right
    // becomes the advance minus left: an advance of 50 and a left of 2 give a right of 48 and a
    // width of 46.
    if ((flags and 4) != 0) {
        left = 0f
        right = measured.advance
    } else if ((flags and 1) != 0) {
        right = measured.advance - left
    }
    // Flag 2 swaps the ink top and bottom for the fontTop and fontBottom values, and this applies
    // independently of the horizontal flags.
    if ((flags and 2) != 0) {
        top = measured.fontTop
        bottom = measured.fontBottom
    }

    // Metrics 0..5 are the width, height, left, right, top and bottom of the adjusted box. Any
    // other low byte returns null, and the TextMeasure branch then stores nothing.
    return when (type and 0xFF) {
        0 -> right - left
        1 -> bottom - top
        2 -> left
        3 -> right
        4 -> top
        5 -> bottom
        else -> null
    }
}
