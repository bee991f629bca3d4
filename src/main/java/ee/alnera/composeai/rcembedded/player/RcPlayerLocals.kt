package ee.alnera.composeai.rcembedded.player

import androidx.compose.remote.core.CoreDocument
import androidx.compose.remote.core.RemoteContext
import androidx.compose.remote.core.operations.ComponentValue
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.staticCompositionLocalOf

/** The document being played; provided by [RcPlayer]. */
val LocalCoreDocument = staticCompositionLocalOf<CoreDocument> { error("No CoreDocument provided") }

/** The context that the document's values live in; provided by [RcPlayer]. */
val LocalRemoteContext = staticCompositionLocalOf<RemoteContext> { error("No RemoteContext provided") }

/** The player's own context (the same one as [LocalRemoteContext] under [RcPlayer]). */
val LocalGraphContext = staticCompositionLocalOf<GraphContext?> { null }

/** Component id to the ComponentValue ops that publish that component's size. */
val LocalComponentValueMap = staticCompositionLocalOf<Map<Int, List<ComponentValue>>> { emptyMap() }

/** Value id to the state that a measured size is written into. */
val LocalComponentValueStateMap = staticCompositionLocalOf<Map<Int, MutableState<Float>>> { emptyMap() }

/** Receives a host action's id and value. */
val LocalRemoteActionHandler = compositionLocalOf<(Int, Any?) -> Unit> { { _, _ -> } }

/** Receives a named host action's name and value. */
val LocalRemoteNamedActionHandler = compositionLocalOf<(String, Any?) -> Unit> { { _, _ -> } }
