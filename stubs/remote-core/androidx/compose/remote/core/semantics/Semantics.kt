// Stand-in for RemoteCompose core (not served by any registry here): accessibility semantics.
package androidx.compose.remote.core.semantics

import androidx.compose.remote.core.Operation

interface AccessibleComponent {
    enum class Mode { SET, CLEAR_AND_SET, MERGE }

    enum class Role { BUTTON, CHECKBOX, SWITCH, RADIO_BUTTON, TAB, IMAGE, DROPDOWN_LIST, CAROUSEL, PICKER }
}

/** Semantics of a component: text ids (0 or null for none), a role and how they merge. */
class CoreSemantics(
    val mContentDescriptionId: Int? = null,
    val mTextId: Int = 0,
    val mRole: AccessibleComponent.Role? = null,
    val mMode: AccessibleComponent.Mode = AccessibleComponent.Mode.SET,
) : Operation(), AccessibleComponent
