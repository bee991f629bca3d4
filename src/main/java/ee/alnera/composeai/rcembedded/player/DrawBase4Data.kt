/*
 * Immutable holder of eight floats; equality and hashing compare all eight fields.
 */
package ee.alnera.composeai.rcembedded.player

data class DrawBase4Data(
    val x1: Float, val y1: Float, val x2: Float, val y2: Float,
    val x1Value: Float, val y1Value: Float, val x2Value: Float, val y2Value: Float,
)
