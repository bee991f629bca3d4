/*
 * Declares a contract for keys that expose a single integer id.
 */
package ee.alnera.composeai.rcembedded.player

interface CustomPropertyKey {
    val id: Int
}
