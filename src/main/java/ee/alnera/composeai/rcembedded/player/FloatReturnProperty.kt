package ee.alnera.composeai.rcembedded.player

/**
 * Custom property key identifying a float return value.
 */
public data class FloatReturnProperty(override val id: Int) : CustomPropertyKey {
    /**
     * Widens a Short id to Int; negative values stay negative after widening.
     */
    public constructor(id: Short) : this(id.toInt())
}
