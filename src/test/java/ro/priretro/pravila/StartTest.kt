/*
 * Checks the first screen after start in two ways: by the texts and verse views Screen finds, and
 * by drawing the window into a bitmap and counting pixels of the image's exact colour. The second
 * test maps R ids back to their entry names, so an R class whose ids point at other resources
 * fails.
 */
package ro.priretro.pravila

import android.graphics.Bitmap
import android.graphics.Canvas
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartTest {
    @Test
    fun startShowsTheOpeningItemWithItsImage() {
        val screen = Screen()
        listOf("Rugăciuni începătoare", "Înainte de citirea Psaltirii", "Slavă Ție, Dumnezeul nostru", "Apoi se citește psalmul întâi.")
            .forEach { assertTrue(it, screen.shows(it)) }
        // The verse is matched by its opening words only, so the rest of its wording may change
        // without breaking the test.
        assertTrue(screen.verseViews().any { it.text.startsWith("În numele Tatălui") })

        val decor = screen.activity.window.decorView
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bitmap))
        // With a stride equal to the width, getPixels fills the array row by row with every pixel
        // of the bitmap.
        val pixels = IntArray(bitmap.width * bitmap.height).also { bitmap.getPixels(it, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height) }
        // The item's 8x8 gold image is drawn scaled up to a large square.
        assertTrue(pixels.count { it == 0xFFC9A227.toInt() } > 150 * 150)
    }

    @Test
    fun resourcesKeepTheIdsOfRJava() {
        val resources = Screen().activity.resources
        // Each pair fails if its id resolves to another entry, for example if
        // R.drawable.psalm_ornament held the footer ornament's id.
        mapOf(
            R.drawable.psalm_ornament to "psalm_ornament",
            R.drawable.psalm_footer_ornament to "psalm_footer_ornament",
            R.drawable.ic_cross_outline to "ic_cross_outline",
            R.mipmap.ic_launcher to "ic_launcher",
            R.style.AppTheme to "AppTheme",
            R.xml.file_paths to "file_paths",
        ).forEach { (id, name) -> assertEquals(name, resources.getResourceEntryName(id)) }
    }
}
