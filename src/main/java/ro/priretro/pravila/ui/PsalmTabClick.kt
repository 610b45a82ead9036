/*
 * Handles a click on one psalm tab by first dismissing search and then navigating to that psalm's
 * id.
 */
package ro.priretro.pravila.ui

import ro.priretro.pravila.data.Psalm

internal class PsalmTabClick(
    private val onDismissSearch: () -> Unit,
    private val onNavigateToPsalm: (Int) -> Unit,
    private val psalm: Psalm,
) : () -> Unit {
    override fun invoke() {
        onDismissSearch()
        onNavigateToPsalm(psalm.id)
    }
}
