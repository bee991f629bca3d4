// Stand-in for RemoteCompose core (not served by any registry here): the document, its value store and
// the base types of its operations, with only the members that the player, its example and tests use.
package androidx.compose.remote.core

import androidx.compose.remote.core.operations.BitmapData
import androidx.compose.remote.core.operations.FloatExpression
import androidx.compose.remote.core.operations.IntegerExpression
import androidx.compose.remote.core.operations.Utils
import androidx.compose.remote.core.operations.layout.RootLayoutComponent

/** One operation of a document. [apply] registers what the operation defines in the context. */
abstract class Operation {
    open fun apply(context: RemoteContext) {}
}

/** An operation that reads remote values: [updateVariables] resolves its NaN-encoded inputs. */
interface VariableSupport {
    fun updateVariables(context: RemoteContext)
}

/** What a [PaintOperation] paints with; the player gives the concrete one. */
abstract class PaintContext(val mContext: RemoteContext)

abstract class PaintOperation : Operation() {
    abstract fun paint(context: PaintContext)
}

/** Values of a document by id. A value set by an override is kept: later loads leave it. */
class RemoteComposeState {
    private val floats = HashMap<Int, Float>()
    private val integers = HashMap<Int, Int>()
    private val colors = HashMap<Int, Int>()
    private val objects = HashMap<Int, Any>()
    private val cache = HashMap<Int, Any>()
    private val overridden = HashSet<Int>()

    fun getFloat(id: Int): Float = floats[id] ?: 0f
    fun getInteger(id: Int): Int = integers[id] ?: 0
    fun getColor(id: Int): Int = colors[id] ?: 0
    fun getObject(id: Int): Any? = objects[id]
    fun getFromId(id: Int): Any? = cache[id]
    fun cacheData(id: Int, data: Any) { cache[id] = data }

    fun updateFloat(id: Int, value: Float, override: Boolean) = update(id, override) { floats.put(id, value) != value }
    fun updateInteger(id: Int, value: Int, override: Boolean) = update(id, override) { integers.put(id, value) != value }
    fun updateColor(id: Int, value: Int, override: Boolean) = update(id, override) { colors.put(id, value) != value }
    fun updateObject(id: Int, value: Any, override: Boolean) = update(id, override) { objects.put(id, value) != value }

    /** Returns true when the value changed. */
    private inline fun update(id: Int, override: Boolean, set: () -> Boolean): Boolean {
        if (override) overridden.add(id) else if (id in overridden) return false
        return set()
    }
}

/** The context a document plays in. The player implements the platform part ([loadBitmap]). */
abstract class RemoteContext {
    val mRemoteComposeState = RemoteComposeState()

    /** Variable ids by the names that NamedVariable gives them. */
    val mVariableNames = HashMap<String, Int>()

    open fun getFloat(id: Int): Float = mRemoteComposeState.getFloat(id)
    open fun getInteger(id: Int): Int = mRemoteComposeState.getInteger(id)
    open fun getColor(id: Int): Int = mRemoteComposeState.getColor(id)
    open fun getObject(id: Int): Any? = mRemoteComposeState.getObject(id)
    open fun getText(id: Int): String? = getObject(id) as? String

    fun loadFloat(id: Int, value: Float) { mRemoteComposeState.updateFloat(id, value, false) }
    fun loadInteger(id: Int, value: Int) { mRemoteComposeState.updateInteger(id, value, false) }
    fun loadColor(id: Int, value: Int) { mRemoteComposeState.updateColor(id, value, false) }
    fun loadText(id: Int, text: String) { mRemoteComposeState.updateObject(id, text, false) }
    fun putObject(id: Int, value: Any) { mRemoteComposeState.updateObject(id, value, false) }

    fun overrideFloat(id: Int, value: Float) { if (mRemoteComposeState.updateFloat(id, value, true)) onValueChanged(id) }
    fun overrideInteger(id: Int, value: Int) { if (mRemoteComposeState.updateInteger(id, value, true)) onValueChanged(id) }
    fun overrideText(id: Int, text: String) { if (mRemoteComposeState.updateObject(id, text, true)) onValueChanged(id) }

    /** Sets the text [id] to the text held by [textId]. */
    fun overrideText(id: Int, textId: Int) { overrideText(id, getText(textId) ?: "") }

    /** Called after an override changed a value. */
    protected open fun onValueChanged(id: Int) {}

    /** Turns the bytes of [data] into a platform image, cached under its id. */
    abstract fun loadBitmap(data: BitmapData)
}

/** A document: its operations, the root layout (if any) and its size. */
class CoreDocument(vararg operations: Operation) {
    val operations = arrayListOf(*operations)
    var width = 0
    var height = 0
    var densityBehavior = 0

    val rootLayoutComponent: RootLayoutComponent?
        get() = operations.firstOrNull { it is RootLayoutComponent } as RootLayoutComponent?

    fun initializeContext(context: RemoteContext) = updateVariables(context, 0, operations)

    /** Resolves the variables of [operations] and applies them, nested components included. */
    fun updateVariables(context: RemoteContext, level: Int, operations: List<Operation>) {
        for (op in operations) {
            if (op is VariableSupport) op.updateVariables(context)
            op.apply(context)
        }
    }

    /** Evaluates the integer expression [exprId] and overrides [targetId] with the result. */
    fun evaluateIntExpression(exprId: Long, targetId: Int, context: RemoteContext) {
        val expression = context.getObject(exprId.toInt()) as? IntegerExpression ?: return
        context.overrideInteger(targetId, expression.evaluate(context))
    }

    /** Evaluates the float expression [exprId] and overrides [targetId] with the result. */
    fun evaluateFloatExpression(exprId: Int, targetId: Int, context: RemoteContext) {
        val expression = context.getObject(exprId) as? FloatExpression ?: return
        context.overrideFloat(targetId, expression.evaluate(context))
    }
}

/** A float input: a literal, or a NaN-encoded variable id read from [context]. */
internal fun RemoteContext.resolve(value: Float): Float =
    if (Utils.isVariable(value)) getFloat(Utils.idFromNan(value)) else value
