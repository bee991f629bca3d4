/*
 * Immutable holder of a path id and the horizontal and vertical offsets of text along that path.
 */
package ee.alnera.composeai.rcembedded.player

public data class DrawTextOnPathData(
    public val pathId: Int,
    public val hOffset: Float,
    public val vOffset: Float,
)
