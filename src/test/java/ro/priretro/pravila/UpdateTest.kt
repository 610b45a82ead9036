/*
 * Drives the app end to end against a local update server. The first test accepts the offer and
 * checks that new psalms, a renamed prayer and an earlier favourite all show, then that a manual
 * check finds nothing more. The second checks that a wrong token gives no offer and that a stopped
 * server fails only the manual check, not the silent one.
 */
package ro.priretro.pravila

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class UpdateTest {
    /**
     * Clearing the toast history first keeps an older toast from satisfying the wait.
     */
    private fun Screen.checkManually(): String {
        ShadowToast.reset()
        click("Verifică actualizările")
        waitFor("a toast") { ShadowToast.getTextOfLatestToast() != null }
        return ShadowToast.getTextOfLatestToast()
    }

    @Test
    fun aNewerDatabaseAndItemsAreOfferedInstalledAndShown() = UpdateServer().use {
        val screen = Screen()
        // Marked before the update so that the later Elimină din favorite label shows the
        // favourite outlived the new database.
        screen.click("Adaugă la favorite")
        screen.closeGuide()
        screen.waitFor("the update dialog") { screen.shows("Actualizare disponibilă") }
        assertTrue(screen.shows("A fost găsită o actualizare pentru baza de date și file noi de conținut."))
        // The size may use a dot or a comma with one digit after it, e.g. 12.5 KB or 12,5 KB.
        assertTrue(screen.texts().any { Regex("Dimensiune actualizare: \\d+[.,]\\d KB").containsMatchIn(it) })
        screen.click("Mai multe detalii")
        assertTrue(screen.shows("• Psalmul 4\n• Rugăciunea serii\n• Tatăl nostru"))

        screen.click("Da")
        screen.waitFor("the install") { ShadowToast.getTextOfLatestToast() == "Conținutul a fost actualizat." }
        screen.settle()
        assertFalse(screen.shows("Actualizare disponibilă"))
        assertTrue(screen.shows("Elimină din favorite"))
        screen.click("Psalmul 2")
        assertTrue(screen.showsVerse("Stătut-au înainte împărații pământului"))
        screen.click("Psalmul 4")
        assertTrue(screen.showsVerse("Când am strigat"))
        screen.click("☰")
        screen.click("Rugăciuni")
        // Both halves are needed: the new title must show and the old one must be gone, which
        // proves a rename rather than an added item.
        assertTrue(screen.shows("Rugăciunea serii") && !screen.shows("Rugăciunea de seară"))
        screen.click("Tatăl nostru")
        assertTrue(screen.showsVerse("vie împărăția Ta"))

        screen.click("Setări")
        assertEquals("Conținutul este deja la zi.", screen.checkManually())
    }

    @Test
    fun aStoppedServerFailsOnlyTheManualCheckAndAWrongTokenGetsNoOffer() {
        // The server expects this token, which the app's requests do not match, so the manual
        // check ends with a toast but no dialog.
        UpdateServer(token = "alt-token").use {
            val screen = Screen()
            screen.closeGuide()
            screen.click("Setări")
            screen.checkManually()
            assertFalse(screen.shows("Actualizare disponibilă"))
        }
        UpdateServer().use { server ->
            server.stop()
            ShadowToast.reset()
            // The guide was closed before, so this start runs the silent check at once.
            val screen = Screen()
            screen.click("Setări")
            screen.waitFor("the silent check") { screen.shows("Verifică actualizările") }
            // No toast means the failed silent check stayed silent. Only the manual check reports
            // the failure.
            assertNull(ShadowToast.getTextOfLatestToast())
            assertEquals("Verificarea actualizărilor a eșuat.", screen.checkManually())
        }
    }
}
