/*
 * Describes a found content update: an optional whole-database download plus changed JSON items,
 * with signatures, change sets, detail lines and a byte size. The derived flags choose what the
 * update dialog mentions.
 */
package ro.priretro.pravila.data

data class AvailableContentUpdate(
    val database: AvailableDatabaseFile?,
    val jsonFingerprint: String?,
    val jsonCount: Int,
    val details: List<String> = emptyList(),
    val jsonFileSignatures: String? = null,
    val jsonItemSignatures: String? = null,
    val changedJsonFilenames: Set<String> = emptySet(),
    val changedJsonItemKeys: Set<String> = emptySet(),
    val changedJsonItemSignatures: Set<String> = emptySet(),
    val updateSizeBytes: Long = 0
) {
    val hasDatabaseUpdate: Boolean
        get() = database != null

    /**
     * A fingerprint with jsonCount 0 is not counted as a JSON update.
     */
    val hasJsonUpdate: Boolean
        get() = jsonFingerprint != null && jsonCount > 0

    val hasAnyUpdate: Boolean
        get() = hasDatabaseUpdate || hasJsonUpdate

    val formattedUpdateSize: String
        get() = formatBytes(updateSizeBytes)

    companion object {
        // For example, 500 gives "500 B", 1536 gives "1.5 KB" and 1048576 gives "1.0 MB". The
        // decimal separator follows the default locale.
        fun formatBytes(bytes: Long): String {
            if (bytes <= 0) {
                return "dimensiune necunoscută"
            }
            val kb = bytes / 1024.0
            val mb = kb / 1024.0
            return when {
                bytes < 1024 -> "$bytes B"
                mb >= 1.0 -> "%.1f MB".format(mb)
                else -> "%.1f KB".format(kb)
            }
        }
    }
}
