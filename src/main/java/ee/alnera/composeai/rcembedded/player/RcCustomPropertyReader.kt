package ee.alnera.composeai.rcembedded.player

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

/**
 * Exposes input properties as reactive Compose state and return properties as callbacks; the state
 * getters are composable, so they can only be called during composition.
 */
interface RcCustomPropertyReader {
    fun hasProperty(property: CustomPropertyKey): Boolean

    /** Reactive text property. */
    @Composable
    fun textState(property: StringProperty): State<String>

    /** Reactive float property. */
    @Composable
    fun floatState(property: FloatProperty): State<Float>

    /** Reactive int property. */
    @Composable
    fun intState(property: IntProperty): State<Int>

    /** Handler that receives a text value for the given return property. */
    fun returnTextHandler(property: TextReturnProperty): (String) -> Unit

    /** Handler that receives a float value for the given return property. */
    fun returnFloatHandler(property: FloatReturnProperty): (Float) -> Unit
}
