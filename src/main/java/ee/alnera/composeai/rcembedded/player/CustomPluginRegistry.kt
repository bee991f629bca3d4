package ee.alnera.composeai.rcembedded.player

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * Dispatches `@Composable` rendering of a [RcCustomComponent] to the registered
 * [CustomComposablePlugin] whose `name` matches the component's `config`. Renders
 * nothing for unknown ids or when the plugin extracts no data.
 */
class CustomPluginRegistry(private val plugins: Map<String, CustomComposablePlugin<*>>) {

  /**
   * With duplicate plugin names the later plugin wins, because associateBy keeps the last element
   * per key.
   */
  constructor(vararg plugins: CustomComposablePlugin<*>) : this(plugins.associateBy { it.name })

  constructor(plugins: List<CustomComposablePlugin<*>>) : this(plugins.associateBy { it.name })

  @Composable
  fun Render(component: RcCustomComponent, modifier: Modifier = Modifier) {
    @Suppress("UNCHECKED_CAST")
    val plugin = plugins[component.config] as? CustomComposablePlugin<Any> ?: return
    // Data goes back to the plugin that produced it, keeping its type consistent.
    val data = plugin.extract(component) ?: return
    plugin.Content(data, component, modifier)
  }
}
