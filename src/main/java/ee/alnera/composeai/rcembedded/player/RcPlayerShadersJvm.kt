package ee.alnera.composeai.rcembedded.player

import androidx.compose.remote.core.RemoteContext
import androidx.compose.ui.graphics.Shader

/**
 * Compose-Desktop implementation of the shader plumbing. Both entry points are no-ops:
 * [buildRuntimeShader] builds no shader and [applyShaderMatrix] leaves the paint untouched.
 */
fun buildRuntimeShader(
    shaderId: Int,
    remoteContext: RemoteContext,
): Shader? = null

/**
 * Every argument is ignored, so the paint state is left exactly as passed in.
 */
fun applyShaderMatrix(
    paintState: ComposeLocalPaint,
    matrixWord: Int,
    read: RemoteContext,
) {
    // No-op on JVM.
}
