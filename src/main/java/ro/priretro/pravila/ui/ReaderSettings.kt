/*
 * Holds all reader state as one immutable value, with defaults for a first start: the Psaltirea
 * table, psalm id 13, an empty query and the Noapte theme.
 */
package ro.priretro.pravila.ui

import ro.priretro.pravila.data.ContentTable

/**
 * Changes are made through copy, and linkNavigationBackStack starts empty.
 */
data class ReaderSettings(
    val selectedContentTable: ContentTable = ContentTable.Psaltirea,
    val selectedPsalmId: Int = 13,
    val query: String = "",
    val fontScale: Float = 1f,
    val themeMode: ReaderThemeMode = ReaderThemeMode.Noapte,
    val fullScreen: Boolean = false,
    val keepScreenOn: Boolean = false,
    val renderImages: Boolean = true,
    val bottomBarStyle: BottomBarStyle = BottomBarStyle.Fixed,
    val linkNavigationBackStack: List<Int> = emptyList()
)
