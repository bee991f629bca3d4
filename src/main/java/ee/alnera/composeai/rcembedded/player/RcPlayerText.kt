/*
 * Renders remote text layouts as a Compose BasicText. Each overload first reduces its layout to a
 * CoreTextData. A CoreText gets its fields from readData. A TextLayout gets fixed neutral values
 * for the fields it lacks. Both overloads then hand off to RcPlayerStyledText. That function reads
 * the string, and the colour when it is dynamic, as remote state, so the text recomposes when
 * either changes. It converts px sizes to sp with the current density and maps the integer
 * alignment and overflow codes onto Compose enums.
 */
package ee.alnera.composeai.rcembedded.player

import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.remote.core.operations.layout.managers.CoreText
import androidx.compose.remote.core.operations.layout.managers.TextLayout
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.em

import ee.alnera.composeai.rcembedded.player.state.rememberRemoteColorAsState
import ee.alnera.composeai.rcembedded.player.state.rememberRemoteStringAsState

/**
 * Takes every style field from readData and shares the rendering path with the TextLayout
 * overload.
 */
@Composable
fun RcPlayerText(layout: CoreText, modifier: Modifier) {
    RcPlayerStyledText(layout.mTextId, readData(layout), modifier)
}

@Composable
fun RcPlayerText(layout: TextLayout, modifier: Modifier) {
    // Only colour, size, weight, style, alignment, overflow and max lines come from the layout.
    // Letter spacing 0, multiplier 1 and add 0 make the styled text leave letter spacing and line
    // height Unspecified, and autosize false keeps the font size fixed.
    val data =
        CoreTextData(
            colorValue = layout.mColor,
            colorId = layout.mColorId,
            dynamicColor = layout.mColorId != -1,
            fontSizeValue = layout.mFontSize,
            type = 0,
            fontWeightValue = layout.mFontWeight,
            fontStyle = layout.mFontStyle,
            textAlignValue = layout.mTextAlign,
            overflow = layout.mOverflow,
            maxLines = layout.mMaxLines,
            letterSpacing = 0f,
            lineHeightMultiplier = 1f,
            lineHeightAdd = 0f,
            lineBreakStrategy = 0,
            hyphenationFrequency = 0,
            justificationMode = 0,
            underline = false,
            strikethrough = false,
            autosize = false,
            minFontSize = -1f,
            maxFontSize = -1f,
            fontAxis = null,
            fontAxisValues = null,
        )
    // The text itself is looked up by mTextId, so an id with no text shows "" rather than failing.
    RcPlayerStyledText(layout.mTextId, data, modifier)
}

/**
 * The remote text [textId] styled by [data]. Sizes are px. Line breaking, hyphenation, justification
 * modes and font axes have no Compose Desktop counterpart and are not applied.
 */
@Composable
private fun RcPlayerStyledText(textId: Int, data: CoreTextData, modifier: Modifier) {
    // Reading .value inside composition subscribes to the remote string, so a later change to that
    // id recomposes this text.
    val text = rememberRemoteStringAsState(textId).value
    // A static colour is an ARGB int wrapped directly. A dynamic one is read by colorId and
    // tracked like the text.
    val color = if (data.dynamicColor) rememberRemoteColorAsState(data.colorId).value else Color(data.colorValue)
    val density = LocalDensity.current
    // An explicit line height is set only when the defaults were changed. For example, a 20 px
    // font with multiplier 1.5 and add 4 gives 34 px, which is then converted to sp by the
    // density.
    val lineHeight =
        if (data.lineHeightMultiplier != 1f || data.lineHeightAdd != 0f) {
            with(density) { (data.fontSizeValue * data.lineHeightMultiplier + data.lineHeightAdd).toSp() }
        } else {
            // Unspecified lets the font's own line height apply.
            TextUnit.Unspecified
        }
    // The weight is clamped to 1..1000 because FontWeight rejects values outside that range: 0
    // becomes 1 and 1200 becomes 1000. Style code 1 means italic and every other code means
    // normal. Letter spacing is treated as em, not px.
    val style =
        TextStyle(
            color = color,
            fontSize = with(density) { data.fontSizeValue.toSp() },
            fontWeight = FontWeight(data.fontWeightValue.toInt().coerceIn(1, 1000)),
            fontStyle = if (data.fontStyle == 1) FontStyle.Italic else FontStyle.Normal,
            letterSpacing = if (data.letterSpacing != 0f) data.letterSpacing.em else TextUnit.Unspecified,
            lineHeight = lineHeight,
            textAlign =
                when (data.textAlignValue) {
                    // Codes 2, 3 and 4 select centre, end and justify. Every other code, including
                    // unknown ones, falls to start.
                    2 -> TextAlign.Center
                    3 -> TextAlign.End
                    4 -> TextAlign.Justify
                    else -> TextAlign.Start
                },
            textDecoration =
                TextDecoration.combine(
                    listOfNotNull(
                        TextDecoration.Underline.takeIf { data.underline },
                        TextDecoration.LineThrough.takeIf { data.strikethrough },
                    )
                ),
        )
    // Auto-sizing applies only with a positive minimum not above the maximum. For example, min 10
    // with max 8, or min -1, gives null, and the fixed fontSize is used.
    val autoSize =
        if (data.autosize && data.minFontSize > 0f && data.maxFontSize >= data.minFontSize) {
            with(density) { TextAutoSize.StepBased(data.minFontSize.toSp(), data.maxFontSize.toSp()) }
        } else {
            null
        }
    // maxLines is raised to at least 1 because BasicText rejects zero or negative line counts.
    BasicText(
        text = text,
        modifier = modifier,
        style = style,
        overflow =
            when (data.overflow) {
                // Overflow codes 2–5 map to visible, end, start and middle ellipsis. Any other
                // code clips.
                2 -> TextOverflow.Visible
                3 -> TextOverflow.Ellipsis
                4 -> TextOverflow.StartEllipsis
                5 -> TextOverflow.MiddleEllipsis
                else -> TextOverflow.Clip
            },
        maxLines = data.maxLines.coerceAtLeast(1),
        autoSize = autoSize,
    )
}
