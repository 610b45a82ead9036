/*
 * Gives every verse line a null content type after indexing items.
 */
package ro.priretro.pravila.ui

private class HtmlPsalmItemContentType(
    private val items: List<VerseLine>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
