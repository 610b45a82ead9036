/*
 * Checks browsing: the tab selector, horizontal swipes and the content-table menu, and that the
 * chosen item survives recreating the activity. Both tests drive the real activity through Screen
 * and depend on the bundled texts.
 */
package ro.priretro.pravila

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class BrowseTest {
    @Test
    fun tabsAndSwipesSelectAnItemThatComesBackAfterARestart() {
        var screen = Screen()
        screen.closeGuide()
        // Screen ignores nodes laid out off screen, so before any choice the third tab counts as
        // not shown.
        assertFalse(screen.shows("Psalmul 3"))
        screen.click("Psalmul 2")
        assertTrue(screen.showsVerse("s-au întărâtat neamurile"))
        // The selector centres the chosen tab, so the tab after it comes into view.
        assertTrue(screen.shows("Psalmul 3"))
        // A left-to-right swipe moves to the previous item, here from psalm 2 back to psalm 1.
        screen.swipe(0.1f, 0.9f)
        assertTrue(screen.showsVerse("Fericit bărbatul"))
        assertFalse(screen.showsVerse("s-au întărâtat neamurile"))
        // recreate keeps the process but builds a fresh activity, so the item must come back from
        // what was stored.
        screen = screen.recreate()
        assertTrue(screen.showsVerse("Fericit bărbatul"))
    }

    @Test
    fun eachContentTableKeepsItsOwnItem() {
        val screen = Screen()
        screen.closeGuide()
        screen.click("Psalmul 1")
        // After a visit to Rugăciuni, switching back to Psaltirea must reopen psalm 1, which is
        // the item last chosen in that table. This shows that each table remembers its own item.
        screen.click("☰")
        screen.click("Rugăciuni")
        listOf("Rugăciunile dimineții", "Rugăciunile serii", "Tatăl nostru", "Rugăciunea de seară").forEach {
            assertTrue(it, screen.shows(it))
        }
        screen.click("Rugăciunea de seară")
        assertTrue(screen.showsVerse("iartă-mi mie"))
        screen.click("☰")
        screen.click("Psaltirea")
        assertTrue(screen.showsVerse("Fericit bărbatul"))
    }
}
