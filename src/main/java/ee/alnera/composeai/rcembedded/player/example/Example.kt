/*
 * Builds a sample remote document and plays it in a desktop window through RcPlayer. Data
 * operations (text, an integer, an integer expression, a derived text and three colours) come
 * first. The layout tree after them refers to that data only by id. Clicking the green box runs an
 * action that writes the expression's value back into the integer. The text derived from that
 * integer then shows the new count, and the TextLayout inside the box displays it.
 */
package ee.alnera.composeai.rcembedded.player.example

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.remote.core.CoreDocument
import androidx.compose.remote.core.operations.ColorConstant
import androidx.compose.remote.core.operations.DrawCircle
import androidx.compose.remote.core.operations.DrawLine
import androidx.compose.remote.core.operations.IntegerConstant
import androidx.compose.remote.core.operations.IntegerExpression
import androidx.compose.remote.core.operations.PaintData
import androidx.compose.remote.core.operations.TextData
import androidx.compose.remote.core.operations.TextFromInteger
import androidx.compose.remote.core.operations.layout.CanvasContent
import androidx.compose.remote.core.operations.layout.ClickModifierOperation
import androidx.compose.remote.core.operations.layout.RootLayoutComponent
import androidx.compose.remote.core.operations.layout.add
import androidx.compose.remote.core.operations.layout.managers.BoxLayout
import androidx.compose.remote.core.operations.layout.managers.CanvasLayout
import androidx.compose.remote.core.operations.layout.managers.ColumnLayout
import androidx.compose.remote.core.operations.layout.managers.LayoutManager
import androidx.compose.remote.core.operations.layout.managers.RowLayout
import androidx.compose.remote.core.operations.layout.managers.TextLayout
import androidx.compose.remote.core.operations.layout.modifiers.BackgroundModifierOperation
import androidx.compose.remote.core.operations.layout.modifiers.ComponentModifiers
import androidx.compose.remote.core.operations.layout.modifiers.DimensionModifierOperation.Type
import androidx.compose.remote.core.operations.layout.modifiers.HeightModifierOperation
import androidx.compose.remote.core.operations.layout.modifiers.ValueIntegerExpressionChangeActionOperation
import androidx.compose.remote.core.operations.layout.modifiers.PaddingModifierOperation
import androidx.compose.remote.core.operations.layout.modifiers.WidthModifierOperation
import androidx.compose.remote.core.operations.paint.PaintBundle
import androidx.compose.ui.Modifier
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import ee.alnera.composeai.rcembedded.player.RcPlayer

/**
 * Top-level so other code can find the counter's text. The data ids 1–7 and the component ids 0
 * and 10–19 do not overlap.
 */
const val COUNT_TEXT_ID = 4

/**
 * A small document: a column with a title, a row of two coloured boxes, a box whose click counts up
 * the integer shown in its text, and a canvas with a circle and a line.
 */
fun exampleDocument(): CoreDocument {
    // Local names for the data ids, so that the layout below reads by meaning rather than by
    // number.
    val title = 1
    val count = 2
    val increment = 3
    val red = 5
    val blue = 6
    val green = 7
    // Returns two modifiers as an array so that they can be spread with * into a
    // ComponentModifiers list beside other operations.
    fun size(w: Float, h: Float) = arrayOf(WidthModifierOperation(Type.EXACT, w), HeightModifierOperation(Type.EXACT, h))
    return CoreDocument(
        TextData(title, "RcPlayer example"),
        IntegerConstant(count, 0),
        IntegerExpression(increment, 0b101, count, 1, IntegerExpression.ADD),
        TextFromInteger(COUNT_TEXT_ID, "Clicks: ", count),
        ColorConstant(red, 0xFFE53935.toInt()),
        ColorConstant(blue, 0xFF1E88E5.toInt()),
        ColorConstant(green, 0xFF43A047.toInt()),
        RootLayoutComponent(0).add(
            ColumnLayout(10, mSpacedBy = 16f).add(
                ComponentModifiers(PaddingModifierOperation(16f, 16f, 16f, 16f)),
                TextLayout(11, title, mFontSize = 32f),
                RowLayout(12, mSpacedBy = 16f).add(
                    BoxLayout(13).add(ComponentModifiers(*size(120f, 60f), BackgroundModifierOperation(red))),
                    BoxLayout(14).add(
                        ComponentModifiers(BackgroundModifierOperation(blue), PaddingModifierOperation(20f, 20f, 20f, 20f)),
                        BoxLayout(15).add(ComponentModifiers(*size(80f, 20f), BackgroundModifierOperation(green))),
                    ),
                ),
                BoxLayout(16, LayoutManager.CENTER, LayoutManager.CENTER).add(
                    ComponentModifiers(
                        *size(200f, 60f),
                        BackgroundModifierOperation(green),
                        ClickModifierOperation(
                            ValueIntegerExpressionChangeActionOperation(count.toLong(), increment.toLong()),
                            contentDescriptionId = title,
                        ),
                    ),
                    TextLayout(17, COUNT_TEXT_ID, mFontSize = 24f),
                ),
                CanvasLayout(18).add(
                    ComponentModifiers(*size(240f, 120f)),
                    CanvasContent(19).add(
                        PaintData(PaintBundle(color = 0xFFE53935.toInt())),
                        DrawCircle(60f, 60f, 50f),
                        PaintData(PaintBundle(color = 0xFF1E88E5.toInt(), strokeWidth = 6f)),
                        DrawLine(120f, 10f, 230f, 110f),
                    ),
                ),
            ),
        ),
    )
}

/**
 * application keeps running until exitApplication is called. Closing the window triggers that call
 * here.
 */
fun main() = application {
    Window(onCloseRequest = ::exitApplication, title = "RcPlayer example") {
        // The player fills the whole window. The document's own padding and fixed sizes place the
        // content inside it.
        RcPlayer(exampleDocument(), Modifier.fillMaxSize())
    }
}
