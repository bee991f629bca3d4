package ee.alnera.composeai.rcembedded.player

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * Interface for custom Composable plugins.
 *
 * @param T The type of data extracted from the custom layout.
 */
interface CustomComposablePlugin<T : Any> {
  /** Name of this plugin. */
  val name: String

  /**
   * Extract typed data from the custom composable layout.
   */
  @Composable fun extract(component: RcCustomComponent): T?

  /** Content to render for this custom composable. */
  @Composable
  fun Content(value: T, component: RcCustomComponent, modifier: Modifier)
}
