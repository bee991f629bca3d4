/*
 * Pairs an untyped, nullable function value with an optional nullable FloatArray named outArgs.
 */
package ee.alnera.composeai.rcembedded.player

public data class FloatFunctionCallData(
    public val function: Any?,
    public val outArgs: FloatArray?,
)
