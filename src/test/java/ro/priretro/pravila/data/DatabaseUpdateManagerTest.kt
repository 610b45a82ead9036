/*
 * Runs DatabaseUpdateManager's check and install against a local UpdateServer and steers the
 * result through the database_updates preferences. A stored content version or ETag decides
 * whether the server's database is offered. An earlier install decides which JSON items are
 * offered again.
 */
package ro.priretro.pravila.data

import android.app.Application
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import ro.priretro.pravila.Screen
import ro.priretro.pravila.UpdateServer

@RunWith(RobolectricTestRunner::class)
class DatabaseUpdateManagerTest {
    private val context: Application = RuntimeEnvironment.getApplication()
    private val manager = DatabaseUpdateManager(context)
    private val prefs = context.getSharedPreferences("database_updates", 0)

    @Before
    fun newProcess() = Screen.startProcess()

    @After
    fun reset() = ContentTable.resetToFallback()

    /**
     * checkForUpdate suspends, so runBlocking makes each call finish before the next assertion.
     */
    private fun check() = runBlocking { manager.checkForUpdate() }

    @Test
    fun aSavedContentVersionOrETagOfTheServersDatabaseMeansNoDatabaseOffer() = UpdateServer().use {
        val offered = check()!!.database!!
        assertEquals(2L, offered.contentVersion)
        // Storing the offered version 2 alone is enough to suppress the database offer.
        prefs.edit().putLong("db_content_version", 2).commit()
        assertNull(check()!!.database)
        // clear drops the stored version first, so only the matching ETag suppresses the offer
        // here. A different ETag brings the offer back.
        prefs.edit().clear().putString("db_etag", offered.etag).commit()
        assertNull(check()!!.database)
        prefs.edit().putString("db_etag", "\"another\"").commit()
        assertNotNull(check()!!.database)
    }

    @Test
    fun onlyItemsChangedSinceTheInstallAreOfferedAgain() = UpdateServer().use { server ->
        runBlocking { manager.downloadAndInstall(check()!!) }
        // After everything is installed, the check returns null rather than an empty update.
        assertNull(check())
        // Moving one file's date forward by a day makes only that item newer than what was
        // installed.
        File(server.content, "updates/tatal-nostru.json").run { writeText(readText().replace("2026-12-01", "2026-12-02")) }
        val update = check()!!
        assertNull(update.database)
        assertEquals(1, update.jsonCount)
        assertEquals(setOf("tatal-nostru.json"), update.changedJsonFilenames)
        assertEquals(listOf("Tatăl nostru"), update.details)
    }
}
