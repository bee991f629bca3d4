package ee.alnera.composeai.rcembedded.player

import androidx.compose.remote.core.RemoteContext
import androidx.compose.remote.core.operations.ParticlesCompare
import androidx.compose.remote.core.operations.ParticlesLoop
import androidx.compose.ui.graphics.drawscope.DrawScope

/**
 * Compose-Desktop implementation of the **Particles** ops. These JVM implementations are inert
 * no-ops: they draw nothing.
 */
fun DrawScope.drawParticles(
    loop: ParticlesLoop,
    remoteContext: RemoteContext,
    paintState: ComposeLocalPaint,
    graph: GraphContext,
) {
    // Inert JVM no-op.
}

/** Counterpart of [drawParticles] for a `ParticlesCompare`; inert on JVM. */
fun DrawScope.drawParticlesCompare(
    op: ParticlesCompare,
    remoteContext: RemoteContext,
    paintState: ComposeLocalPaint,
    graph: GraphContext,
) {
    // Inert JVM no-op.
}
