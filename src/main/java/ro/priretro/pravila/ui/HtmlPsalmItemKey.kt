/*
 * Makes list keys by passing each index and its verse line to key.
 */
package ro.priretro.pravila.ui

private class HtmlPsalmItemKey(
    private val key: (Int, VerseLine) -> Any,
    private val items: List<VerseLine>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
