/*
 * Immutable holder of a text id, a position, pan offsets and flags for drawing anchored text.
 */
package ee.alnera.composeai.rcembedded.player

public data class DrawTextAnchoredData(
    public val textId: Int,
    public val x: Float,
    public val y: Float,
    public val panX: Float,
    public val panY: Float,
    public val flags: Int,
)
