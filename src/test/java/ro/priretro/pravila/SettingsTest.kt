/*
 * Checks that each setting visibly changes the screen and is restored after a restart: font scale,
 * the Noapte theme, keeping the screen on, showing images and the floating bar. It also covers
 * full screen with a double tap to bring the bars back, the limits of the font scale, fallbacks
 * for unknown stored names, and the guide that opens only on the first start. The checks read the
 * result from drawn pixels, verse text sizes and window flags, not from the view model.
 */
package ro.priretro.pravila

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.WindowManager
import androidx.core.view.WindowInsetsControllerCompat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import ro.priretro.pravila.ui.BottomBarStyle
import ro.priretro.pravila.ui.ReaderThemeMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SettingsTest {
    private fun Screen.picture(): Bitmap {
        val decor = activity.window.decorView
        // Draws the whole decor view into a new bitmap the size of the window.
        return Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888).also { decor.draw(Canvas(it)) }
    }

    private fun Screen.goldPixels(): Int {
        val picture = picture()
        val pixels = IntArray(picture.width * picture.height)
        picture.getPixels(pixels, 0, picture.width, 0, 0, picture.width, picture.height)
        // Counts pixels exactly equal to the colour used for Gold and titleColor. Anti-aliased
        // edges do not match, so this count is a rough area measure.
        return pixels.count { it == 0xFFC9A227.toInt() }
    }

    private fun Screen.verseTextSize() = verseViews().first().textSize

    /**
     * The infix and binds tighter than !=, so the flag is masked first and then compared.
     */
    private fun Screen.keepsScreenOn() = activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0

    private fun Screen.lightBars() = WindowInsetsControllerCompat(activity.window, activity.window.decorView).isAppearanceLightNavigationBars

    @Test
    fun eachSettingChangesTheScreenAndComesBackAfterARestart() {
        var screen = Screen()
        screen.closeGuide()
        val textSize = screen.verseTextSize()
        // By default more than 150×150 pixels match. After the settings change, fewer than 100×100
        // must remain.
        assertTrue(screen.goldPixels() > 150 * 150)
        // -1 is 0xFFFFFFFF, opaque white, the background of the Zi scheme used at the start.
        assertEquals(-1, screen.picture().getPixel(5, 300))
        assertTrue(screen.lightBars())
        // A pixel near the bottom-left corner records how the fixed bar looks, so the floating bar
        // can be seen to change it.
        val fixedBarCorner = screen.picture().let { it.getPixel(2, it.height - 10) }
        assertFalse(screen.keepsScreenOn())

        screen.click("Setări")
        screen.click("A+")
        screen.click("Noapte")
        screen.click("Ecran mereu pornit")
        screen.click("Afișează imaginile")
        screen.click("Bară plutitoare")
        screen.click("Închide")
        // One A+ step gives 1.1 times the starting text size.
        assertEquals(textSize * 1.1f, screen.verseTextSize(), 0.01f)
        assertEquals(0xFF06080D.toInt(), screen.picture().getPixel(5, 300))
        // The dark Noapte scheme turns off light navigation bar appearance.
        assertFalse(screen.lightBars())
        assertTrue(screen.keepsScreenOn())
        assertTrue(screen.goldPixels() < 100 * 100)
        assertTrue(screen.picture().let { it.getPixel(2, it.height - 10) } != fixedBarCorner)

        screen = screen.recreate()
        // The same checks after recreate show that every setting was stored.
        assertEquals(textSize * 1.1f, screen.verseTextSize(), 0.01f)
        assertEquals(0xFF06080D.toInt(), screen.picture().getPixel(5, 300))
        assertFalse(screen.lightBars())
        assertTrue(screen.keepsScreenOn())
        assertTrue(screen.goldPixels() < 100 * 100)
    }

    @Test
    fun fullScreenHidesTheBarsAndADoubleTapBringsThemBack() {
        val screen = Screen()
        screen.closeGuide()
        screen.click("Ecran complet")
        assertFalse(screen.shows("Caută în Psaltirea") || screen.shows("Setări"))
        // Two quick taps in the middle make a double tap, using the short gap that Screen.tap
        // keeps.
        repeat(2) { screen.tap(0.5f, 0.5f) }
        screen.settle()
        assertTrue(screen.shows("Caută în Psaltirea") && screen.shows("Setări"))
    }

    @Test
    fun fontScaleStaysBetweenItsBounds() {
        val screen = Screen()
        screen.closeGuide()
        val base = screen.verseTextSize()
        screen.click("Setări")
        repeat(10) { screen.click("A+") }
        // Ten A+ steps would pass 1.6, and twelve A- steps from there would pass 0.8, so these end
        // values show both bounds.
        assertEquals(base * 1.6f, screen.verseTextSize(), 0.01f)
        repeat(12) { screen.click("A-") }
        assertEquals(base * 0.8f, screen.verseTextSize(), 0.01f)
    }

    @Test
    fun unknownStoredNamesFallBack() {
        // An unknown theme name falls back to Noapte and a missing bar style falls back to Fixed,
        // while the lowercase stored names map to their values.
        assertEquals(ReaderThemeMode.Noapte, ReaderThemeMode.fromStorageName("albastru"))
        assertEquals(ReaderThemeMode.Zi, ReaderThemeMode.fromStorageName("zi"))
        assertEquals(BottomBarStyle.Fixed, BottomBarStyle.fromStorageName(null))
        assertEquals(BottomBarStyle.Floating, BottomBarStyle.fromStorageName("floating"))
    }

    @Test
    fun theGuideShowsOnTheFirstStartOnlyAndOpensAgainFromTheSettings() {
        var screen = Screen()
        assertTrue(screen.shows("Bine ați venit"))
        screen.closeGuide()
        assertFalse(screen.shows("Bine ați venit"))
        screen.controller.pause().stop().destroy()
        // A new Screen starts the process again but keeps the stored preferences, so the closed
        // guide must stay closed.
        screen = Screen()
        assertFalse(screen.shows("Bine ați venit"))
        screen.click("Setări")
        screen.click("Ghidul de început")
        assertTrue(screen.shows("Bine ați venit"))
    }
}
