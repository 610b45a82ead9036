/*
 * Tests reading aloud: downloading a voice from a local server, playing a psalm at 1.5x with pause
 * and resume, deleting the voice, and the state shown when the server is down. A ShadowAudioTrack
 * listener records the size of every PCM write and holds the first write on a latch, so the test
 * can pause the narrator while audio is in the middle of a write. The expected byte count is
 * computed with the same HTML-to-text conversion and chunking that the app uses.
 */
package ro.priretro.pravila

import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAudioTrack
import ro.priretro.pravila.data.AppDatabase
import ro.priretro.pravila.ui.htmlToNarrationText
import ro.priretro.pravila.ui.toNarratorChunks
import ro.priretro.pravila.ui.toSherpaLengthScale

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class NarratorTest {
    /**
     * The listener runs on the audio thread, so every access to this list is synchronized on it.
     */
    private val writes = mutableListOf<Int>()
    /**
     * Opened by the first PCM write, which tells the test that playback has started.
     */
    private val firstWrite = CountDownLatch(1)
    /**
     * Stays closed until the test releases it. Until then, the first write waits here for up to 20
     * s.
     */
    private val goOn = CountDownLatch(1)

    /** Counts the PCM bytes written to the AudioTrack; holds the first write until the test goes on. */
    private val listener = ShadowAudioTrack.OnAudioDataWrittenListener { _, data, _ ->
        synchronized(writes) { writes += data.size }
        firstWrite.countDown()
        // Holding the writer here keeps the narrator inside its first write while the test presses
        // pause.
        goOn.await(20, TimeUnit.SECONDS)
    }

    @After
    fun removeListener() = ShadowAudioTrack.removeAudioDataListener(listener)

    private fun written() = synchronized(writes) { writes.sum() }

    @Test
    fun aPsalmIsReadInADownloadedVoiceAtTheChosenSpeedWithPauseAndResume() = UpdateServer().use {
        ShadowAudioTrack.addAudioDataListener(listener)
        val screen = Screen()
        screen.closeGuide()
        screen.click("Psalmul 1")
        screen.click("Citește cu voce tare")
        // With no voice on disk, asking to read offers the download instead of playing.
        assertTrue(screen.shows("Vocea aleasă nu este descărcată."))
        screen.click("Descarcă")
        screen.waitFor("the voice") { screen.shows("Vocea este pregătită.") }
        assertTrue(screen.shows("Mihai (aleasă)"))
        screen.click("1.5x")

        screen.click("Citește cu voce tare")
        screen.waitFor("the first PCM") { firstWrite.count == 0L }
        screen.click("Pauză narator")
        assertTrue(screen.shows("În pauză"))
        goOn.countDown()
        screen.settle()
        // After pause and release, only the write that was held has happened, so pausing stopped
        // any further writes.
        assertEquals(1, synchronized(writes) { writes.size })
        screen.click("Citește cu voce tare")

        // The stand-in engine makes 0.06 s of 16 kHz samples a character, scaled by the speed.
        val html = AppDatabase.get(RuntimeEnvironment.getApplication()).readableDatabase()
            .query("SELECT html FROM psaltirea WHERE id = 2").use { it.moveToFirst(); it.getString(0) }
        val chunks = htmlToNarrationText(html).toNarratorChunks()
        // Each chunk adds trimmed length × 0.06 s × the length scale for 1.5x × 16000 samples, and
        // the sum is doubled for two bytes a sample. For example, a 10-character chunk at scale 1
        // gives 9600 samples, which is 19200 bytes.
        val expected = chunks.sumOf { (it.trim().length * 0.06f * 1.5f.toSherpaLengthScale() / 1f * 16_000).toInt() } * 2
        // An exact byte total means resume neither repeated nor skipped audio. The state must also
        // be back to ready.
        screen.waitFor("the whole psalm") { written() == expected && screen.shows("Vocea este pregătită.") }
        // The scaled total must be below the total at normal speed, so the length scale for 1.5x
        // is below 1 and the audio gets shorter.
        assertTrue(expected < chunks.sumOf { it.trim().length } * 0.06 * 16_000 * 2)

        screen.click("Șterge")
        screen.click("Da, șterge")
        assertTrue(screen.shows("Vocea aleasă nu este descărcată.") && screen.shows("Descarcă"))
        // Deleting removes the voice's whole directory under filesDir/sherpa, not just the state
        // shown on screen.
        assertFalse(File(RuntimeEnvironment.getApplication().filesDir, "sherpa/vits-piper-ro_RO-mihai-medium").exists())
    }

    @Test
    fun aFailedDownloadShowsItsStateAndCanBeTriedAgain() = UpdateServer().use { server ->
        server.stop()
        val screen = Screen()
        screen.closeGuide()
        screen.click("Citește cu voce tare")
        screen.click("Descarcă")
        screen.waitFor("the failure") { screen.shows("Descărcarea vocii a eșuat.") }
        assertTrue(screen.shows("Descarcă") && screen.shows("Citește cu voce tare"))
    }
}
