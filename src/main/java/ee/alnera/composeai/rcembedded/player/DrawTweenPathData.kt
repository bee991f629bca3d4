/*
 * Immutable holder of two path ids together with tween, start and stop floats.
 */
package ee.alnera.composeai.rcembedded.player

public data class DrawTweenPathData(
    public val path1Id: Int,
    public val path2Id: Int,
    public val tween: Float,
    public val start: Float,
    public val stop: Float,
)
