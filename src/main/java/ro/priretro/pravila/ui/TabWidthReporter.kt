/*
 * Stores a tab's measured width under its psalm id, raised to at least minTabWidthPx, so 80 with a
 * minimum of 100 stores 100. Unchanged widths skip the map write.
 */
package ro.priretro.pravila.ui

import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.unit.IntSize
import ro.priretro.pravila.data.Psalm

internal class TabWidthReporter(
    private val minTabWidthPx: Int,
    private val tabWidthsPx: SnapshotStateMap<Int, Int>,
    private val psalm: Psalm,
) : (IntSize) -> Unit {
    override fun invoke(size: IntSize) {
        val width = size.width.coerceAtLeast(minTabWidthPx)
        if (tabWidthsPx[psalm.id] != width) {
            tabWidthsPx[psalm.id] = width
        }
    }
}
