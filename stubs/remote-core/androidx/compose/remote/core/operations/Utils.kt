// Stand-in for RemoteCompose core (not served by any registry here): NaN-encoded variable ids.
package androidx.compose.remote.core.operations

/** A variable id travels in a float as a quiet NaN whose low 22 bits hold the id. */
object Utils {
    private const val NAN_BITS = 0x7FC00000
    private const val ID_MASK = 0x3FFFFF

    /** The NaN that stands for the variable [id]. */
    @JvmStatic fun asNan(id: Int): Float = Float.fromBits(NAN_BITS or (id and ID_MASK))

    @JvmStatic fun isVariable(value: Float): Boolean = value.isNaN()

    @JvmStatic fun idFromNan(value: Float): Int = value.toRawBits() and ID_MASK

    /** Ids carried in a long hold the id in the low 32 bits. */
    @JvmStatic fun idFromLong(value: Long): Long = value and 0xFFFFFFFFL
}
