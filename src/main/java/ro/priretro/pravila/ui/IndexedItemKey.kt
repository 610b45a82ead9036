/*
 * Turns an index into a list key by calling key with that index and its psalm.
 */
package ro.priretro.pravila.ui

import ro.priretro.pravila.data.Psalm

internal class IndexedItemKey(
    private val key: (Int, Psalm) -> Any,
    private val items: List<Psalm>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
