/*
 * Describes one manifest item: its key, signature, source file and modification time.
 */
package ro.priretro.pravila.data

internal data class JsonManifestItem(
    val filename: String,
    val key: String,
    val signature: String,
    val modifiedAt: String
)
