/*
 * Metadata for a downloadable database: etag, modification time, length and content version.
 */
package ro.priretro.pravila.data

data class AvailableDatabaseFile(
    val etag: String?,
    val lastModified: Long,
    val contentLength: Long,
    val contentVersion: Long
)
