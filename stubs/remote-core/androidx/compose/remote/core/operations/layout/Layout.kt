// Stand-in for RemoteCompose core (not served by any registry here): the component tree, the
// containers of operations (impulse, loop) and the click modifier.
package androidx.compose.remote.core.operations.layout

import androidx.compose.remote.core.Operation
import androidx.compose.remote.core.RemoteContext
import androidx.compose.remote.core.VariableSupport
import androidx.compose.remote.core.operations.layout.modifiers.ComponentModifiers
import androidx.compose.remote.core.operations.layout.modifiers.HeightModifierOperation
import androidx.compose.remote.core.resolve

/** An operation that holds operations. */
interface Container {
    val list: ArrayList<Operation>
}

/** Closes the operations opened by a container in a flat operation list. */
class ContainerEnd : Operation()

/** A node of the tree: its operations are its modifiers, values, draw operations and children. */
open class Component(var componentId: Int) : Operation(), Container {
    val mList = ArrayList<Operation>()
    override val list get() = mList
    val id get() = componentId

    fun getComponents(out: ArrayList<Component>) {
        mList.filterIsInstanceTo(out)
    }

    /** Resolves and applies the operations, children included. */
    override fun apply(context: RemoteContext) {
        for (op in mList) {
            if (op is VariableSupport) op.updateVariables(context)
            if (op !is CanvasContent) op.apply(context)
        }
    }
}

/** Adds [ops] to the component's operations. */
fun <T : Component> T.add(vararg ops: Operation): T = apply { mList.addAll(ops) }

open class LayoutComponent(componentId: Int) : Component(componentId) {
    var width = 0
    var height = 0

    val componentModifiers: ComponentModifiers
        get() = mList.firstOrNull { it is ComponentModifiers } as ComponentModifiers? ?: ComponentModifiers()

    val childrenComponents: ArrayList<Component>
        get() = ArrayList<Component>().also { getComponents(it) }.apply { removeAll { it is CanvasContent } }

    val heightModifier: HeightModifierOperation?
        get() = componentModifiers.list.firstOrNull { it is HeightModifierOperation } as HeightModifierOperation?

    fun updateVariables(context: RemoteContext) = apply(context)
}

/** The root of a document's layout tree. */
class RootLayoutComponent(componentId: Int) : LayoutComponent(componentId)

/** The draw operations of a canvas layout. */
class CanvasContent(componentId: Int) : Component(componentId)

/** Runs its actions when the component is clicked; [contentDescriptionId] names the click. */
class ClickModifierOperation(vararg actions: Operation, val contentDescriptionId: Int? = null) : Operation() {
    val mList = arrayListOf(*actions)
}

/** Runs its operations for a time after a start; the player runs them as they come. */
class ImpulseOperation(vararg ops: Operation) : Operation(), Container {
    override val list = arrayListOf(*ops)
}

class ImpulseProcess(vararg ops: Operation) : Operation(), Container {
    override val list = arrayListOf(*ops)
}

/** Runs its operations from [mFrom] while below [mUntil] by [mStep], the index in [mIndexVariableId]. */
class LoopOperation(val mIndexVariableId: Int, val mFrom: Float, val mStep: Float, val mUntil: Float, vararg ops: Operation) :
    Operation(), Container, VariableSupport {
    override val list = arrayListOf(*ops)
    var mFromOut = mFrom
    var mStepOut = mStep
    var mUntilOut = mUntil

    override fun updateVariables(context: RemoteContext) {
        mFromOut = context.resolve(mFrom)
        mStepOut = context.resolve(mStep)
        mUntilOut = context.resolve(mUntil)
    }
}
