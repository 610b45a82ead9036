/*
 * Exercises the app log: its screen, clearing it, sharing it as a file through a content URI,
 * recording an uncaught exception, ordering and capping stored entries, and importing a crash file
 * left on disk. The tests use AppLogger both through Screen and directly. Screen.startProcess
 * simulates a new start, which makes the logger load its entries again from the "app_logs"
 * preferences.
 */
package ro.priretro.pravila

import android.content.Intent
import android.net.Uri
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import ro.priretro.pravila.ui.AppLogger

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LogTest {
    private fun Screen.openLog() {
        click("Setări")
        click("Jurnalul aplicației")
    }

    @Test
    fun theLogIsShownClearedSharedAndKeepsACrash() {
        var screen = Screen()
        screen.closeGuide()
        screen.openLog()
        assertTrue(screen.shows("Jurnalul aplicației este activ."))
        screen.click("Golește")
        // Clearing leaves one entry rather than none, and the screen then shows the cleared
        // message in place of the active one.
        assertEquals(1, AppLogger.snapshot().size)
        assertTrue(screen.shows("Jurnalul aplicației a fost golit.") && !screen.shows("este activ."))

        screen.click("Trimite")
        // Trimite starts a chooser. The ACTION_SEND intent it wraps carries the log as a content
        // stream, and reading that stream must give exactly AppLogger.asText().
        val chooser = shadowOf(screen.activity).nextStartedActivity
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("content", uri.scheme)
        val shared = screen.activity.contentResolver.openInputStream(uri)!!.use { it.reader().readText() }
        assertEquals(AppLogger.asText(), shared)

        // The exception is thrown on its own thread so that it goes to the default
        // uncaught-exception handler. The join waits until that handler has run.
        Thread { throw IllegalStateException("proba de cădere") }.apply { start() }.join()
        screen.controller.pause().stop().destroy()
        // Screen() runs startProcess, so the CRASH line seen afterwards must come from what the
        // log stored, not from memory.
        screen = Screen()
        screen.openLog()
        assertTrue(screen.shows("CRASH: java.lang.IllegalStateException: proba de cădere"))
    }

    @Test
    fun entriesKeepTimeOrderWithTheirUntimedLinesAndAtMost500() {
        val context = RuntimeEnvironment.getApplication()
        // The stored entries are joined by U+001E and written out of time order: B's timestamp is
        // a day later than A's, yet B is stored first. Each untimed line starts with spaces and
        // follows the entry it belongs to.
        context.getSharedPreferences("app_logs", 0).edit().putString(
            "entries",
            listOf("2026-01-02 10:00:00.000  B", "    sub B", "2026-01-01 10:00:00.000  A", "    sub A").joinToString("\u001E"),
        ).commit()
        Screen.startProcess()
        // Loading sorts the entries by timestamp and moves each untimed line together with the
        // timed entry it followed.
        assertEquals(listOf("2026-01-01 10:00:00.000  A", "    sub A", "2026-01-02 10:00:00.000  B", "    sub B"), AppLogger.snapshot().take(4))
        // 600 new entries push the log past 500, so the oldest are dropped. The last line kept is
        // the newest, "rând 599".
        repeat(600) { AppLogger.log("rând $it") }
        assertEquals(500, AppLogger.snapshot().size)
        assertTrue(AppLogger.snapshot().last().endsWith("rând 599"))
    }

    @Test
    fun aSavedCrashFileIsImportedOnce() {
        val context = RuntimeEnvironment.getApplication()
        val crash = File(context.filesDir, "last_crash_stacktrace.txt")
        // The same crash text is written before each of two starts. Each start deletes the file,
        // yet the log must hold the crash header and its stack line only once.
        repeat(2) {
            crash.writeText("2026-01-01 10:00:00.000  CRASH: test\n\tat Locul.unu")
            Screen.startProcess()
            assertTrue(!crash.exists())
        }
        assertEquals(1, AppLogger.snapshot().count { "Ultimul crash salvat" in it })
        assertEquals(1, AppLogger.snapshot().count { it == "\tat Locul.unu" })
    }
}
