package ro.priretro.pravila.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first
import ro.priretro.pravila.data.Psalm

internal class PsalmScrollEffect(
    private val pagerState: PagerState,
    private val psalms: List<Psalm>,
    private val selectedId: Int,
    private val listState: LazyListState,
    private val minTabWidthPx: Int,
    private val tabWidthsPx: SnapshotStateMap<Int, Int>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // While the pager is being dragged or animated, the selector is left alone.
        if (pagerState.isScrollInProgress) return
        val selectedIndex = psalms.indexOfFirst { it.id == selectedId }
        // If no psalm has the selected id, there is nothing to scroll to.
        if (selectedIndex < 0) return
        val scrollIdle = snapshotFlow { !listState.isScrollInProgress }
        // Suspends until the list is not scrolling; first() then stops collecting.
        TrueOnlyFlow(scrollIdle).first()
        scrollSelectorToPsalmIndex(
            psalms = psalms,
            listState = listState,
            minTabWidthPx = minTabWidthPx,
            tabWidthsPx = tabWidthsPx,
            psalmIndex = selectedIndex,
        )
    }
}

/**
 * Scrolls the selector so that the tab at psalmIndex stands in the middle of the row; a tab not
 * measured yet counts as minTabWidthPx wide.
 */
internal suspend fun scrollSelectorToPsalmIndex(
    psalms: List<Psalm>,
    listState: LazyListState,
    minTabWidthPx: Int,
    tabWidthsPx: SnapshotStateMap<Int, Int>,
    psalmIndex: Int,
) {
    val psalm = psalms.getOrNull(psalmIndex) ?: return
    val tabWidthPx = tabWidthsPx[psalm.id] ?: minTabWidthPx
    val viewportWidthPx = listState.layoutInfo.viewportSize.width
    listState.animateScrollToItem(psalmIndex, -((viewportWidthPx - tabWidthPx) / 2).coerceAtLeast(0))
}
