/*
 * Describes a content table the app can show and keeps a process-wide registry of such tables. The
 * registry starts with only the built-in Psaltirea entry. populateFromSources swaps in tables
 * built from Source records, and the lookup functions search whatever list is current. Each swap
 * replaces the whole list through a volatile field, so readers on other threads see either the old
 * list or the new one.
 */
package ro.priretro.pravila.data

data class ContentTable(
    val id: Int,
    val tableName: String,
    val displayName: String,
    val storageName: String,
    val searchHint: String,
    val emptyListName: String,
    val isGrouped: Boolean = false
) {
    /**
     * Alias for storageName; fromStorageName and fromRemoteTableName compare input against it.
     */
    val name: String
        get() = storageName

    companion object {
        /**
         * Accepts identifiers that start with a letter or underscore, followed by letters, digits
         * or underscores. For example, "psaltirea_2" passes, while "2psalmi" and "my-table" fail.
         */
        private val tableNameRegex = Regex("[A-Za-z_][A-Za-z0-9_]*")

        val Psaltirea = ContentTable(
            id = 1,
            tableName = "psaltirea",
            displayName = "Psaltirea",
            storageName = "psaltirea",
            searchHint = "Caută în Psaltirea",
            emptyListName = "psalmi",
            isGrouped = false
        )

        // ─── Dynamic table registry ───────────────────────────────────────────
        // Seeded with the fallback entry until populateFromSources() is called.

        private val fallbackEntries = listOf(Psaltirea)
        @Volatile private var loadedEntries: List<ContentTable> = fallbackEntries

        val entries: List<ContentTable>
            get() = loadedEntries

        /** Replace the entries with tables built from the given sources, or the fallback if none are valid */
        fun populateFromSources(sources: List<Source>) {
            // Sources with an invalid table name or a blank name are dropped. The rest are ordered
            // by id, and each one's tableName serves as both tableName and storageName.
            val tables = sources
                .filter { isValidTableName(it.tableName) && it.name.isNotBlank() }
                .sortedBy { it.id }
                .map { source ->
                    ContentTable(
                        id = source.id,
                        tableName = source.tableName,
                        displayName = source.name,
                        storageName = source.tableName,
                        searchHint = "Caută în ${source.name}",
                        emptyListName = source.name.lowercase(),
                        isGrouped = source.isGrouped
                    )
                }
            // When every source is dropped or none are given, the registry falls back to Psaltirea
            // instead of becoming empty.
            loadedEntries = tables.ifEmpty { fallbackEntries }
        }

        /** Reset to the hardcoded fallback */
        fun resetToFallback() {
            loadedEntries = fallbackEntries
        }

        fun isValidTableName(tableName: String): Boolean {
            return tableNameRegex.matches(tableName)
        }

        /**
         * Returns the name unchanged so callers can use it inline; an invalid name throws
         * IllegalArgumentException.
         */
        fun requireValidTableName(tableName: String): String {
            require(isValidTableName(tableName)) { "Invalid content table name: $tableName" }
            return tableName
        }

        /**
         * Never returns null. The name is trimmed and compared case-insensitively with name,
         * tableName and displayName. A null name, or one that matches nothing, yields the first
         * entry, and Psaltirea only if the list is empty.
         */
        fun fromStorageName(storageName: String?): ContentTable {
            val normalized = storageName?.trim() ?: return entries.firstOrNull() ?: Psaltirea
            return entries.firstOrNull {
                normalized.equals(it.name, ignoreCase = true) ||
                    normalized.equals(it.tableName, ignoreCase = true) ||
                    normalized.equals(it.displayName, ignoreCase = true)
            } ?: entries.firstOrNull() ?: Psaltirea
        }

        fun fromRemoteTableName(tableName: String?): ContentTable? {
            // Normalizes the input, so " My-Table " becomes "my_table" and matches a tableName
            // "my_table". Unlike fromStorageName, it returns null when nothing matches.
            val normalized = tableName?.trim()?.lowercase()?.replace("-", "_") ?: return null
            return entries.firstOrNull { it.tableName.lowercase() == normalized || it.name.lowercase() == normalized || it.displayName.lowercase() == normalized }
        }
    }
}
