/*
 * Layout sizes held as plain Float dp counts, such as 320f.
 */
package ro.priretro.pravila.ui

import androidx.compose.ui.unit.dp

val DrawerWidth = 320.dp.value
val PsalmTabWidth = 136.dp.value
val PsalmSelectorHeight = 38.dp.value
