package ee.alnera.composeai.rcembedded.player.utils

import androidx.compose.remote.core.RemoteComposeState
import androidx.compose.remote.core.operations.PathData
import androidx.compose.remote.core.operations.Utils
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathMeasure

/** The path stored under [id], trimmed to the fractions [start]..[end] of its length; empty when missing. */
fun getPath(state: RemoteComposeState, id: Int, start: Float, end: Float): Path {
    val data = state.getObject(id) as? PathData ?: return Path()
    return trim(toPath(data.mFloatPath), start, end)
}

/** The path between the paths [id1] and [id2] at [tween] (0 gives the first), trimmed to [start]..[stop]. */
fun getTweenPath(state: RemoteComposeState, id1: Int, id2: Int, tween: Float, start: Float, stop: Float): Path {
    val a = (state.getObject(id1) as? PathData)?.mFloatPath ?: return Path()
    val b = (state.getObject(id2) as? PathData)?.mFloatPath ?: return toPath(a)
    // Commands (NaN markers) come from the first path; coordinates are interpolated.
    val mixed = FloatArray(a.size) { i -> if (a[i].isNaN() || i >= b.size) a[i] else a[i] + (b[i] - a[i]) * tween }
    return trim(toPath(mixed), start, stop)
}

private fun toPath(f: FloatArray): Path {
    val path = Path()
    var i = 0
    while (i < f.size) {
        val command = Utils.idFromNan(f[i++])
        when (command) {
            Utils.idFromNan(PathData.MOVE) -> path.moveTo(f[i++], f[i++])
            Utils.idFromNan(PathData.LINE) -> path.lineTo(f[i++], f[i++])
            Utils.idFromNan(PathData.QUADRATIC) -> path.quadraticTo(f[i++], f[i++], f[i++], f[i++])
            Utils.idFromNan(PathData.CUBIC) -> path.cubicTo(f[i++], f[i++], f[i++], f[i++], f[i++], f[i++])
            Utils.idFromNan(PathData.CLOSE) -> path.close()
        }
    }
    return path
}

private fun trim(path: Path, start: Float, end: Float): Path {
    if (start <= 0f && end >= 1f) return path
    val measure = PathMeasure().apply { setPath(path, false) }
    return Path().also { measure.getSegment(start * measure.length, end * measure.length, it, true) }
}
