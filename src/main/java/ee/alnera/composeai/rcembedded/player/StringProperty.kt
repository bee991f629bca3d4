/*
 * A custom-component key for a string property, with a value to fall back on when it is unset.
 */
package ee.alnera.composeai.rcembedded.player

/**
 * Represents a RemoteCompose string property.
 */
public data class StringProperty(
    override val id: Int,
    val default: String = "",
) : CustomPropertyKey {
    public constructor(id: Short, default: String = "") : this(id.toInt(), default)
}
