/*
 * Exercises the database layer directly. Each test builds an altered copy of the bundled asset
 * database with SQL, installs it with replaceDatabase and reads the result back with raw queries.
 * Replacing the database also rebuilds ContentTable.entries from the sources table. Every test
 * therefore starts from a fresh process through Screen.startProcess and restores the fallback
 * table list afterwards, so no state leaks into later tests.
 */
package ro.priretro.pravila.data

import android.app.Application
import android.database.sqlite.SQLiteDatabase
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import ro.priretro.pravila.Screen

@RunWith(RobolectricTestRunner::class)
class AppDatabaseTest {
    private val context: Application = RuntimeEnvironment.getApplication()

    @Before
    fun newProcess() = Screen.startProcess()

    @After
    fun reset() = ContentTable.resetToFallback()

    /** A copy of the bundled database, changed by the given statements. */
    private fun bundledCopy(name: String, vararg sql: String): File {
        val file = File(context.cacheDir, name)
        // The asset is copied byte for byte into the cache folder, overwriting any earlier file of
        // that name, so the grouped test's loop can reuse one name.
        context.assets.open("databases/pravila.db").use { input -> file.outputStream().use { input.copyTo(it) } }
        // The statements run in the given order on the copy only; the bundled asset is never
        // changed.
        SQLiteDatabase.openDatabase(file.path, null, SQLiteDatabase.OPEN_READWRITE).use { db -> sql.forEach(db::execSQL) }
        return file
    }

    /**
     * Returns the first column of every row as text, in cursor order. An empty result gives an
     * empty list.
     */
    private fun read(sql: String): List<String> = AppDatabase.get(context).readableDatabase().query(sql).use { cursor ->
        buildList { while (cursor.moveToNext()) add(cursor.getString(0)) }
    }

    @Test
    fun favouritesSurviveADatabaseReplacement() {
        val repository = PsalmRepository(AppDatabase.get(context))
        val psaltirea = ContentTable.fromStorageName("psaltirea")
        runBlocking {
            repository.setFavorite(psaltirea, 2, true)
            repository.setFavorite(psaltirea, 4, true)
        }
        // Psalm 2 is renamed and psalm 4 deleted in the new file. Only the renamed row keeps its
        // favourite, so favourites follow the id across the replacement and a missing id loses its
        // flag.
        AppDatabase.replaceDatabase(
            context,
            bundledCopy("update.db", "UPDATE psaltirea SET title = 'Psalmul unu' WHERE id = 2", "DELETE FROM psaltirea WHERE id = 4"),
        )
        // As DatabaseUpdateManager does once the file is in place.
        context.getSharedPreferences("database_updates", 0).edit().putBoolean("remote_database_installed", true).commit()
        assertEquals(listOf("Psalmul unu"), read("SELECT title FROM psaltirea WHERE isFavorite = 1"))
    }

    @Test
    fun readSourcesAcceptsEachSpellingOfTheGroupedColumn() {
        // Each spelling is paired with one true and one false value: 1 and 0, 'Yes' and 'no', '
        // true ' and NULL. Reading therefore ignores case and surrounding spaces and treats NULL
        // as false.
        mapOf(
            "isGrouped INTEGER" to listOf("1", "0"),
            "is_grouped TEXT" to listOf("'Yes'", "'no'"),
            "grouped TEXT" to listOf("' true '", "NULL"),
        ).forEach { (column, values) ->
            val file = bundledCopy(
                "grouped.db",
                "DROP TABLE sources",
                "CREATE TABLE sources (id INTEGER, name TEXT, `table` TEXT, ${column.substringBefore(' ')} ${column.substringAfter(' ')})",
                "INSERT INTO sources VALUES (1, 'Rugăciuni', 'rugaciuni', ${values[0]}), (2, 'Psaltirea', 'psaltirea', ${values[1]})",
            )
            AppDatabase.replaceDatabase(context, file)
            // Entries follow source id order, so the first value belongs to Rugăciuni.
            assertEquals(column, listOf(true, false), ContentTable.entries.map { it.isGrouped })
        }
        // Without any grouped column, every source counts as ungrouped.
        val ungrouped = bundledCopy(
            "plain.db",
            "DROP TABLE sources",
            "CREATE TABLE sources (id INTEGER, name TEXT, `table` TEXT)",
            "INSERT INTO sources VALUES (1, 'Rugăciuni', 'rugaciuni')",
        )
        AppDatabase.replaceDatabase(context, ungrouped)
        assertEquals(listOf(false), ContentTable.entries.map { it.isGrouped })
    }

    @Test
    fun aDownloadedDatabaseIsKeptUnlessItIsOlderThanTheBundledOne() {
        val prefs = context.getSharedPreferences("database_updates", 0)
        // Version 2 is not older than the bundled database and survives a restart. Version 0 is
        // older, so the restart drops its rows, the installed flag and the stored ETag.
        mapOf("2" to true, "0" to false).forEach { (version, kept) ->
            val file = bundledCopy(
                "update.db",
                "UPDATE app_metadata SET value = '$version' WHERE key = 'content_db_version'",
                "UPDATE psaltirea SET title = 'Psalmul nou' WHERE id = 2",
            )
            AppDatabase.replaceDatabase(context, file)
            prefs.edit().putBoolean("remote_database_installed", true).putString("db_etag", "e").commit()
            // The version comparison happens when a new process starts, so the assertions come
            // after it.
            Screen.startProcess()
            assertEquals(version, kept, "Psalmul nou" in read("SELECT title FROM psaltirea"))
            assertEquals(version, kept, prefs.getBoolean("remote_database_installed", false))
            assertEquals(version, kept, prefs.contains("db_etag"))
        }
    }

    @Test
    fun jsonUpdatesMergeWithinATableAndMoveAnItemFromAnother() {
        AppDatabase.get(context)
        val psaltirea = ContentTable.fromStorageName("psaltirea")
        // The first update merges into the row titled Psalmul 1 in the same table and renames it.
        // The second names rugaciuni as mergeTable, so Tatăl nostru leaves that table and lands in
        // psaltirea.
        AppDatabase.applyJsonUpdates(
            context,
            listOf(
                JsonContentUpdate(psaltirea, "Psalmul 2", "-", "<v>nou</v>", true, mergeTitle = "Psalmul 1", itemKey = "k", modifiedAt = "2026"),
                JsonContentUpdate(psaltirea, "Tatăl nostru", "-", "<v>mutat</v>", true, mergeTitle = "Tatăl nostru", mergeTable = ContentTable.fromStorageName("rugaciuni")),
            ),
        )
        // Id 2 keeps its number with the new title and html, and the moved prayer appears as id 5.
        // The CASE adds html only for those two rows.
        assertEquals(
            listOf("1 Rugăciuni începătoare", "2 Psalmul 2 <v>nou</v>", "4 Psalmul 3", "5 Tatăl nostru <v>mutat</v>"),
            read("SELECT id || ' ' || title || CASE WHEN id IN (2, 5) THEN ' ' || html ELSE '' END FROM psaltirea ORDER BY id"),
        )
        assertEquals(listOf("Rugăciunea de dimineață", "Rugăciunea de seară"), read("SELECT title FROM rugaciuni ORDER BY id"))
        // Only the update with an itemKey is recorded, keyed by it, with its modifiedAt.
        assertEquals(mapOf("k" to "2026"), AppDatabase.readAppliedJsonItemModifiedAt(context))
    }
}
