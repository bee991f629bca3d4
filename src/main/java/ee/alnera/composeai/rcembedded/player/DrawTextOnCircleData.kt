/*
 * Immutable holder of a circle's center and radius, a start angle, a warp offset, and
 * DrawTextOnCircle alignment and placement for drawing text around a circle.
 */
package ee.alnera.composeai.rcembedded.player

import androidx.compose.remote.core.operations.DrawTextOnCircle

public data class DrawTextOnCircleData(
    public val centerX: Float,
    public val centerY: Float,
    public val radius: Float,
    public val startAngle: Float,
    public val warpRadiusOffset: Float,
    public val alignment: DrawTextOnCircle.Alignment,
    public val placement: DrawTextOnCircle.Placement,
)
