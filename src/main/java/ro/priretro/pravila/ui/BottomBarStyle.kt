/*
 * Lists the two bottom bar styles, each with a stored key and a display label.
 */
package ro.priretro.pravila.ui

enum class BottomBarStyle(
    val storageName: String,
    val displayName: String,
) {
    Floating(
        storageName = "floating",
        displayName = "Bară plutitoare",
    ),
    Fixed(
        storageName = "fixed",
        displayName = "Bară fixă",
    );

    companion object {
        fun fromStorageName(value: String?): BottomBarStyle {
            // Null or unknown stored values fall back to Fixed.
            return entries.firstOrNull { it.storageName == value } ?: Fixed
        }
    }
}
