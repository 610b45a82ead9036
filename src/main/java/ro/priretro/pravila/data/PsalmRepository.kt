/*
 * Reads item rows from the table a ContentTable names and hands them out as flows that run their
 * query again each time a shared change counter moves. The counter lives in the companion object,
 * so every instance of the repository shares it. setFavorite writes on the IO dispatcher and only
 * then raises the counter. Every observed list, search and favourites flow then maps that tick to
 * a fresh read. Search loads the whole ordered table and filters it in memory, not in SQL.
 */
package ro.priretro.pravila.data

import android.database.Cursor
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withContext
import ro.priretro.pravila.ui.searchNormalize

/**
 * The items of the content tables. Every flow reads again after a change made through any
 * repository, so a list, a search or the favourites follow a star at once.
 */
class PsalmRepository(private val database: AppDatabase) {
    fun observeAll(table: ContentTable): Flow<List<Psalm>> =
        observe { query("SELECT * FROM ${table.checkedTableName()} ORDER BY id") }

    fun search(table: ContentTable, query: String): Flow<List<Psalm>> {
        // Titles and texts are matched without tags, case or the diacritics the highlight folds.
        val normalizedQuery = searchNormalize(query.trim())
        // The query is normalized once, outside the flow, so each re-read only normalizes the
        // rows.
        return observe {
            // Tags are replaced by a space rather than removed, so words on either side of a tag
            // stay apart. The newline keeps the title's last word from running into the text's
            // first word.
            query("SELECT * FROM ${table.checkedTableName()} ORDER BY id").filter { psalm ->
                searchNormalize(psalm.title + "\n" + psalm.html.replace(TagRegex, " ")).contains(normalizedQuery)
            }
        }
    }

    fun observeFavorites(table: ContentTable): Flow<List<Psalm>> =
        observe { query("SELECT * FROM ${table.checkedTableName()} WHERE isFavorite = 1 ORDER BY id") }

    suspend fun setFavorite(table: ContentTable, id: Int, isFavorite: Boolean) {
        withContext(Dispatchers.IO) {
            database.writableDatabase().execSQL(
                "UPDATE ${table.checkedTableName()} SET isFavorite = ? WHERE id = ?",
                arrayOf<Any>(if (isFavorite) 1 else 0, id),
            )
        }
        // The counter is raised only after the UPDATE has returned, so every re-read it triggers,
        // in any repository instance, already sees the new flag.
        changes.value += 1
    }

    /**
     * Because changes is a StateFlow, a new collector gets its current value at once and reads
     * immediately. flowOn moves that read, and every later one, onto the IO dispatcher.
     */
    private fun observe(read: () -> List<Psalm>): Flow<List<Psalm>> =
        changes.map { read() }.flowOn(Dispatchers.IO)

    /**
     * use closes the cursor even when mapping a row throws.
     */
    private fun query(sql: String): List<Psalm> =
        database.readableDatabase().query(sql).use { cursor ->
            buildList {
                while (cursor.moveToNext()) add(cursor.toPsalm())
            }
        }

    private fun Cursor.toPsalm(): Psalm {
        // img is looked up with getColumnIndex, which gives -1 when the column is absent, so a
        // table without it yields null images. The other columns use getColumnIndexOrThrow and
        // fail when missing, and their null texts become empty strings.
        val imgIndex = getColumnIndex("img")
        return Psalm(
            id = getInt(getColumnIndexOrThrow("id")),
            title = getString(getColumnIndexOrThrow("title")).orEmpty(),
            group = getString(getColumnIndexOrThrow("group")).orEmpty(),
            html = getString(getColumnIndexOrThrow("html")).orEmpty(),
            img = if (imgIndex >= 0 && !isNull(imgIndex)) getBlob(imgIndex) else null,
            isFavorite = getInt(getColumnIndexOrThrow("isFavorite")) != 0,
            showHeader = getInt(getColumnIndexOrThrow("showHeader")) != 0,
        )
    }

    private companion object {
        val TagRegex = Regex("<[^>]*>")
        /**
         * Each write sets a value one higher than the last, so the StateFlow never drops a change
         * as equal to the previous value.
         */
        val changes = MutableStateFlow(0)
    }
}
