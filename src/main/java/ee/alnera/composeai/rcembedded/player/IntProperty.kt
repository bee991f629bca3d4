/*
 * Keys an int custom property by id and default; Short ids widen to Int.
 */
package ee.alnera.composeai.rcembedded.player

/**
 * Represents a RemoteCompose int property.
 */
public data class IntProperty(
    override val id: Int,
    val default: Int = 0,
) : CustomPropertyKey {
    public constructor(id: Short, default: Int = 0) : this(id.toInt(), default)
}
