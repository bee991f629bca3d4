/*
 * Groups text styling values into one immutable record: color, font size, weight, style,
 * alignment, overflow, line limits and spacing, breaking, decoration, autosize bounds and optional
 * font axes.
 */
package ee.alnera.composeai.rcembedded.player

/**
 * Generated equals compares the two axis arrays by reference, not contents.
 */
data class CoreTextData(
  val colorValue: Int,
  val colorId: Int,
  val dynamicColor: Boolean,
  val fontSizeValue: Float,
  val type: Int,
  val fontWeightValue: Float,
  val fontStyle: Int,
  val textAlignValue: Int,
  val overflow: Int,
  val maxLines: Int,
  val letterSpacing: Float,
  val lineHeightMultiplier: Float,
  val lineHeightAdd: Float,
  val lineBreakStrategy: Int,
  val hyphenationFrequency: Int,
  val justificationMode: Int,
  val underline: Boolean,
  val strikethrough: Boolean,
  val autosize: Boolean,
  val minFontSize: Float,
  val maxFontSize: Float,
  val fontAxis: IntArray?,
  val fontAxisValues: FloatArray?,
)
