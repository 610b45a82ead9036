/*
 * Starts the app once, draws the activity's decor view into a bitmap of the window's own size and
 * writes it as a lossless PNG, then lists the texts on screen. The update branch runs only when
 * the system property is already set.
 */
package ro.priretro.pravila

import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start in its host: builds PravilaApp and MainActivity, lets them run, saves
 * target/start/screen.png and prints the texts on screen. Run: mvn test -Dtest=StartApp
 * With -Dpravila.updateBaseUrl=... it then closes the guide, as a user would, so the app checks
 * that server for updates, and prints the texts again (the update dialog's among them).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        val screen = Screen()
        val decor = screen.activity.window.decorView
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bitmap))
        val output = File("target/start/screen.png").apply { parentFile?.mkdirs() }
        output.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen saved to ${output.absolutePath}")
        screen.texts().forEach(::println)
        // The property only chooses the branch here. Without it the run ends after the first
        // listing.
        if (System.getProperty("pravila.updateBaseUrl") != null) {
            screen.closeGuide()
            // Printing before this wait succeeds could list the texts without the dialog.
            screen.waitFor("the update dialog") { screen.shows("Actualizare disponibilă") }
            println("After the guide:")
            screen.texts().forEach(::println)
        }
    }
}
