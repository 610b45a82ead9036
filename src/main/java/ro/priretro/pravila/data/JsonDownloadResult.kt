/*
 * Carries the content updates that downloadJsonUpdates accepted from the bundle.
 */
package ro.priretro.pravila.data

internal data class JsonDownloadResult(
    val updates: List<JsonContentUpdate>
)
