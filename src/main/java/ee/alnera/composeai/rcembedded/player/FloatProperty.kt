/*
 * Custom property key for a float value: an id plus a default that is 0f when omitted.
 */
package ee.alnera.composeai.rcembedded.player

/**
 * Represents a RemoteCompose float property.
 */
public data class FloatProperty(
    override val id: Int,
    val default: Float = 0f,
) : CustomPropertyKey {
    /**
     * Widens a Short id to Int, so a Short id and the same Int id give equal instances.
     */
    public constructor(id: Short, default: Float = 0f) : this(id.toInt(), default)
}
