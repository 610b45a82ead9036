/*
 * Lists the reader's theme modes, each pairing a stored key with a label.
 */
package ro.priretro.pravila.ui

enum class ReaderThemeMode(
    val storageName: String,
    val displayName: String
) {
    Noapte(
        storageName = "noapte",
        displayName = "Noapte"
    ),
    Implicit(
        storageName = "implicit",
        displayName = "Implicit"
    ),
    Zi(
        storageName = "zi",
        displayName = "Zi"
    );

    companion object {
        /**
         * Matching is exact and case-sensitive, and a null or unknown value falls back to Noapte,
         * so "zi" gives Zi but "Zi" gives Noapte.
         */
        fun fromStorageName(value: String?): ReaderThemeMode {
            return entries.firstOrNull { it.storageName == value } ?: Noapte
        }
    }
}
