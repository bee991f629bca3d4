/*
 * Immutable holder of a bitmap id, an integer mode and an integer color value.
 */
package ee.alnera.composeai.rcembedded.player

public data class DrawToBitmapData(
    public val bitmapId: Int,
    public val mode: Int,
    public val color: Int,
)
