package ro.priretro.pravila.ui

/**
 * File-private: only code in SherpaModelPaths.kt can construct or read it.
 */
private data class SherpaModelPaths(
    val model: String,
    val tokens: String,
    val dataDir: String,
    val fromAssets: Boolean
)
