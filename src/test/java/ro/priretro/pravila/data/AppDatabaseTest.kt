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
        context.assets.open("databases/pravila.db").use { input -> file.outputStream().use { input.copyTo(it) } }
        SQLiteDatabase.openDatabase(file.path, null, SQLiteDatabase.OPEN_READWRITE).use { db -> sql.forEach(db::execSQL) }
        return file
    }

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
            assertEquals(column, listOf(true, false), ContentTable.entries.map { it.isGrouped })
        }
        val ungrouped = bundledCopy(
            "plain.db",
            "DROP TABLE sources",
            "CREATE TABLE sources (id INTEGER, name TEXT, `table` TEXT)",
            "INSERT INTO sources VALUES (1, 'Rugăciuni', 'rugaciuni')",
        )
        AppDatabase.replaceDatabase(context, ungrouped)
        assertEquals(listOf(false), ContentTable.entries.map { it.isGrouped })
    }
}
