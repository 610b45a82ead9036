/*
 * Draws one psalm tab for the item at the given index. Its measured width goes into the shared
 * tabWidthsPx map through TabWidthReporter, and a click runs PsalmTabClick. The tab whose index
 * equals visualPage is shown in the primary colour.
 */
package ro.priretro.pravila.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import ro.priretro.pravila.data.Psalm

internal class PsalmTabItem(
    private val items: List<Psalm>,
    private val minTabWidthPx: Int,
    private val tabWidthsPx: SnapshotStateMap<Int, Int>,
    private val onDismissSearch: () -> Unit,
    private val onNavigateToPsalm: (Int) -> Unit,
    private val visualPage: State<Int>,
    private val contentColor: Color,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val psalm = items[index]
        // Selection compares the list index, not the psalm id, and reading visualPage.value here
        // ties this tab's look to that state.
        val selected = index == visualPage.value
        // onSizeChanged comes after widthIn and height but before padding, so the width it reports
        // includes the 4dp side padding. clickable sits inside that padding, so the outer 4dp on
        // each side does not respond to clicks.
        val tabModifier = Modifier
            .widthIn(min = PsalmTabWidth.dp)
            .height(34.dp)
            .onSizeChanged(
                remember(minTabWidthPx, tabWidthsPx, psalm) {
                    TabWidthReporter(
                        minTabWidthPx = minTabWidthPx,
                        tabWidthsPx = tabWidthsPx,
                        psalm = psalm,
                    )
                },
            )
            .padding(horizontal = 4.dp)
            .clickable(
                onClick = remember(onDismissSearch, onNavigateToPsalm, psalm) {
                    PsalmTabClick(
                        onDismissSearch = onDismissSearch,
                        onNavigateToPsalm = onNavigateToPsalm,
                        psalm = psalm,
                    )
                },
            )
        // Unselected tabs fade the given content colour to 72% alpha instead of switching to a
        // theme colour.
        val textColor = if (selected) {
            MaterialTheme.colorScheme.primary
        } else {
            contentColor.copy(alpha = 0.72f)
        }

        Box(modifier = tabModifier, contentAlignment = Alignment.Center) {
            Text(
                text = psalm.title,
                modifier = Modifier.padding(horizontal = 12.dp),
                color = textColor,
                fontWeight = FontWeight.Normal,
                textAlign = TextAlign.Center,
                maxLines = 1,
            )
        }
    }
}
