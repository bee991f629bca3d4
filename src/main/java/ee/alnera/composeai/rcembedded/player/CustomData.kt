/*
 * Bundles an optional config string with its id and untyped properties.
 */
package ee.alnera.composeai.rcembedded.player

data class CustomData(
  val config: String?,
  val configId: Int,
  val properties: Any?,
)
