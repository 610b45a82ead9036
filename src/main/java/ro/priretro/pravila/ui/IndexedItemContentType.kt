/*
 * Returns a null content type for every psalm index, after items[index] has done its bounds check.
 */
package ro.priretro.pravila.ui

import ro.priretro.pravila.data.Psalm

internal class IndexedItemContentType(
    private val items: List<Psalm>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = items[index].let { null }
}
