/*
 * Checks starring items: adding and removing favourites from the item screen, the list the
 * Favorite button opens, opening an item from that list, and that the star state is read back
 * after the activity is recreated.
 */
package ro.priretro.pravila

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class FavoritesTest {
    /** The titles that opening the favourites list adds to the screen. */
    private fun Screen.favoritesList(): List<String> {
        // Each title is counted before and after the click, because the same titles also appear
        // elsewhere on screen. Only titles whose count grew belong to the list. For example, a
        // title seen once before the click and twice after it is listed.
        val titles = listOf("Rugăciuni începătoare", "Psalmul 1", "Psalmul 2", "Psalmul 3")
        val before = titles.associateWith(::count)
        click("Favorite")
        return titles.filter { count(it) > before.getValue(it) }
    }

    @Test
    fun starredItemsAreListedAndStayStarred() {
        var screen = Screen()
        screen.closeGuide()
        screen.click("Psalmul 1")
        screen.click("Adaugă la favorite")
        screen.click("Psalmul 2")
        screen.click("Adaugă la favorite")
        assertTrue(screen.shows("Elimină din favorite"))
        assertEquals(listOf("Psalmul 1", "Psalmul 2"), screen.favoritesList())
        // index 1 takes the second clickable node with this text, because the first match is not
        // the entry in the favourites list.
        screen.click("Psalmul 1", index = 1)
        assertTrue(screen.showsVerse("Fericit bărbatul"))
        screen.click("Elimină din favorite")
        assertTrue(screen.shows("Adaugă la favorite"))
        assertEquals(listOf("Psalmul 2"), screen.favoritesList())

        // A recreated activity has a fresh view model, so the star states shown next must come
        // from storage.
        screen = screen.recreate()
        assertTrue(screen.shows("Adaugă la favorite"))
        screen.click("Psalmul 2")
        assertTrue(screen.shows("Elimină din favorite"))
    }
}
