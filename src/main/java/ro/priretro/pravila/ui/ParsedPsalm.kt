/*
 * Holds one parsed psalm's optional headings, image-tag flag and verse lines.
 */
package ro.priretro.pravila.ui

internal data class ParsedPsalm(
  val ornament: String?,
  val title: String?,
  val subtitle: String?,
  val hasImageTag: Boolean,
  val verses: List<VerseLine>
)
