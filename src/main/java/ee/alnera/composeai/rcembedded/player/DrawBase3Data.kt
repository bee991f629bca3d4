/*
 * Immutable holder of six floats; being a data class, it gets structural equality and copy.
 */
package ee.alnera.composeai.rcembedded.player

data class DrawBase3Data(
    val v1: Float, val v2: Float, val v3: Float,
    val value1: Float, val value2: Float, val value3: Float,
)
