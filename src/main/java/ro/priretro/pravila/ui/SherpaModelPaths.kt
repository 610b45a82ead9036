/*
 * Groups the model, tokens and data directory paths with a fromAssets flag.
 */
package ro.priretro.pravila.ui

internal data class SherpaModelPaths(
    val model: String,
    val tokens: String,
    val dataDir: String,
    val fromAssets: Boolean
)
