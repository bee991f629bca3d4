package ee.alnera.composeai.rcembedded.player

/**
 * Custom property key identifying a text return value.
 */
public data class TextReturnProperty(override val id: Int) : CustomPropertyKey {
    public constructor(id: Short) : this(id.toInt())
}
