/*
 * Manages the on-device SQLite content database. On first access it picks either a previously
 * downloaded database or the copy bundled in assets, comparing content versions stored in the
 * app_metadata table, and carries favourite flags across any file replacement. A lazily built open
 * helper serves normal reads and writes. Companion routines open the file directly with framework
 * SQLite to read versions, validate the tables listed in the sources table, swap in a downloaded
 * file or merge per-item JSON updates. get, replaceDatabase and applyJsonUpdates share the
 * companion lock, and the last two close and clear the singleton so the next get reopens the
 * changed file.
 */
package ro.priretro.pravila.data

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import androidx.sqlite.db.SupportSQLiteDatabase
import androidx.sqlite.db.SupportSQLiteOpenHelper
import androidx.sqlite.db.framework.FrameworkSQLiteOpenHelperFactory
import java.io.File

/**
 * Public copy of the file name. The companion keeps its own private constant with the same value
 * for its routines.
 */
const val DATABASE_NAME = "pravila.db"

/**
 * Asset path of the bundled database, which is copied out whenever no usable downloaded database
 * is kept.
 */
private const val DATABASE_ASSET_PATH = "databases/$DATABASE_NAME"

private const val METADATA_TABLE = "app_metadata"

private const val PREFS_NAME = "database_updates"

/**
 * The PREF_DB_* keys are only removed in this file, in prepareDatabase, when the bundled asset
 * supersedes a downloaded database.
 */
private const val PREF_DB_ETAG = "db_etag"

private const val PREF_DB_LAST_MODIFIED = "db_last_modified"

private const val PREF_DB_CONTENT_LENGTH = "db_content_length"

private const val PREF_DB_CONTENT_VERSION = "db_content_version"

private const val PREF_REMOTE_DATABASE_INSTALLED = "remote_database_installed"

private const val CONTENT_DB_VERSION_KEY = "content_db_version"

private const val JSON_ITEM_MODIFIED_AT_PREFIX = "json_item_modified_at:"

/**
 * Table names cannot be bound as SQL parameters, so every interpolated content table name passes
 * through ContentTable.requireValidTableName first.
 */
internal fun ContentTable.checkedTableName(): String {
    return ContentTable.requireValidTableName(tableName)
}

/**
 * The constructor is private, so instances come only from get, which prepares the file before
 * opening it.
 */
class AppDatabase private constructor(private val context: Context) {
    /**
     * The helper is lazy, so the file is opened on the first read or write. The callback passes
     * version 1 with no-op create, upgrade and downgrade hooks, which leaves the copied schema as
     * it is.
     */
    private val openHelper: SupportSQLiteOpenHelper by lazy {
        FrameworkSQLiteOpenHelperFactory().create(
            SupportSQLiteOpenHelper.Configuration.builder(context)
                .name(DATABASE_NAME)
                .callback(object : SupportSQLiteOpenHelper.Callback(DATABASE_VERSION) {
                    override fun onCreate(db: SupportSQLiteDatabase) = Unit
                    override fun onUpgrade(db: SupportSQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit
                    override fun onDowngrade(db: SupportSQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit
                })
                .build()
        )
    }

    fun readableDatabase(): SupportSQLiteDatabase = openHelper.readableDatabase

    fun writableDatabase(): SupportSQLiteDatabase = openHelper.writableDatabase

    /**
     * replaceDatabase and applyJsonUpdates call this on the singleton before they change the file
     * underneath it.
     */
    fun close() {
        openHelper.close()
    }

    companion object {
        private const val DATABASE_NAME = "pravila.db"
        private const val DATABASE_METADATA_TABLE_NAME = "app_metadata"
        private const val DATABASE_CONTENT_VERSION_KEY = "content_db_version"
        private const val DATABASE_JSON_ITEM_MODIFIED_PREFIX = "json_item_modified_at:"
        private const val DATABASE_UPDATES_PREFS = "database_updates"
        private const val REMOTE_DATABASE_INSTALLED_KEY = "remote_database_installed"
        private const val DATABASE_VERSION = 1

        /**
         * Volatile so that the unsynchronised first read in get sees an instance published by
         * another thread.
         */
        @Volatile
        private var instance: AppDatabase? = null

        /**
         * Uses double-checked locking. The first caller prepares the file, opens the helper,
         * re-marks any favourites saved during preparation and only then publishes the instance.
         */
        fun get(context: Context): AppDatabase {
            return instance ?: synchronized(this) {
                instance ?: run {
                    val appContext = context.applicationContext
                    // Empty when an existing downloaded database is kept. Otherwise it holds the
                    // favourite ids per table, read from the file before the asset copy replaced
                    // it.
                    val favoritePsalmIds = prepareDatabase(appContext)
                    AppDatabase(appContext).also {
                        restoreFavorites(it.writableDatabase(), favoritePsalmIds)
                        instance = it
                    }
                }
            }
        }

        /**
         * Reads the installed file's version, or the bundled asset's version when no file exists
         * yet, so a version is returned either way.
         */
        fun readInstalledContentDbVersion(context: Context): Long {
            val appContext = context.applicationContext
            val databaseFile = appContext.getDatabasePath(DATABASE_NAME)
            return if (databaseFile.exists()) {
                readDatabaseContentVersion(databaseFile.path)
            } else {
                readAssetContentDbVersion(appContext)
            }
        }

        /**
         * Returns 0 for a missing file, a missing app_metadata table or row, a non-numeric value,
         * or any open or query error, so 0 stands for an unknown version.
         */
        fun readDatabaseContentVersion(databasePath: String): Long {
            return runCatching {
                val file = File(databasePath)
                if (!file.exists()) return 0L

                SQLiteDatabase.openDatabase(
                    databasePath,
                    null,
                    SQLiteDatabase.OPEN_READONLY
                ).use { database ->
                    if (!hasTable(database, DATABASE_METADATA_TABLE_NAME)) return 0L

                    database.rawQuery(
                        "SELECT value FROM $DATABASE_METADATA_TABLE_NAME WHERE key = ? LIMIT 1",
                        arrayOf(DATABASE_CONTENT_VERSION_KEY)
                    ).use { cursor ->
                        if (!cursor.moveToFirst()) return 0L
                        // Values are stored as text, so "42" yields 42 and "v42" yields 0.
                        cursor.getString(0).toLongOrNull() ?: 0L
                    }
                }
            }.getOrDefault(0L)
        }

        fun readAppliedJsonItemModifiedAt(context: Context): Map<String, String> {
            val databasePath = context.applicationContext.getDatabasePath(DATABASE_NAME).path
            return readAppliedJsonItemModifiedAt(databasePath)
        }

        /**
         * Maps item keys to stamps by stripping the json_item_modified_at: prefix and trimming
         * both sides, e.g. " t1 " stored for "json_item_modified_at:abc" gives abc -> t1. Blank
         * keys or values are skipped, and any error yields an empty map.
         */
        fun readAppliedJsonItemModifiedAt(databasePath: String): Map<String, String> {
            return runCatching {
                val file = File(databasePath)
                if (!file.exists()) return emptyMap()

                SQLiteDatabase.openDatabase(
                    databasePath,
                    null,
                    SQLiteDatabase.OPEN_READONLY
                ).use { database ->
                    if (!hasTable(database, DATABASE_METADATA_TABLE_NAME)) return emptyMap()

                    database.rawQuery(
                        "SELECT key, value FROM $DATABASE_METADATA_TABLE_NAME WHERE key LIKE ?",
                        arrayOf("$DATABASE_JSON_ITEM_MODIFIED_PREFIX%")
                    ).use { cursor ->
                        buildMap {
                            while (cursor.moveToNext()) {
                                val key = cursor.getString(0)
                                    ?.removePrefix(DATABASE_JSON_ITEM_MODIFIED_PREFIX)
                                    ?.trim()
                                    .orEmpty()
                                val modifiedAt = cursor.getString(1)?.trim().orEmpty()
                                if (key.isNotBlank() && modifiedAt.isNotBlank()) {
                                    put(key, modifiedAt)
                                }
                            }
                        }
                    }
                }
            }.getOrDefault(emptyMap())
        }

        /**
         * The download is validated before anything is deleted. Then favourites are saved from the
         * current file, the singleton is closed, the download is copied over the database path and
         * the saved favourites are re-marked in the new file.
         */
        fun replaceDatabase(context: Context, replacementFile: File) {
            synchronized(this) {
                val appContext = context.applicationContext
                val databaseFile = appContext.getDatabasePath(DATABASE_NAME)
                // Rejects a download whose sources table is empty or lists a table without the
                // content columns. The current file is untouched in that case.
                if (!hasExpectedContentTables(replacementFile.path)) {
                    throw IllegalArgumentException("The downloaded database does not contain valid source-backed content tables.")
                }
                // ContentTable is refreshed from the current file before its entries are used to
                // read that file's favourites.
                populateContentTablesFromSources(databaseFile.path)
                val favoritePsalmIds = readFavoritePsalmIds(databaseFile.path)
                // Runs under the same lock as get, so no caller can receive the old instance after
                // it is closed here.
                instance?.close()
                instance = null
                // deleteDatabase also removes SQLite's journal side files, so no stale journal is
                // applied to the copied file.
                appContext.deleteDatabase(DATABASE_NAME)
                databaseFile.parentFile?.mkdirs()
                replacementFile.copyTo(databaseFile, overwrite = true)
                // Refreshed again so that ContentTable reflects the downloaded file's sources.
                populateContentTablesFromSources(databaseFile.path)
                // No singleton is open here, so favourites are restored through a direct
                // connection. Ids missing from the new tables simply match no rows.
                SQLiteDatabase.openDatabase(
                    databaseFile.path,
                    null,
                    SQLiteDatabase.OPEN_READWRITE
                ).use { database -> restoreFavorites(database, favoritePsalmIds) }
            }
        }

        /**
         * Writes a batch of per-item JSON updates in one transaction and then sets the
         * remote-installed flag. That flag lets prepareDatabase keep this file rather than re-copy
         * the asset, as long as its version still qualifies.
         */
        internal fun applyJsonUpdates(context: Context, updates: List<JsonContentUpdate>) {
            synchronized(this) {
                // An empty batch returns before any file, singleton or preference is touched.
                if (updates.isEmpty()) return
                val appContext = context.applicationContext
                val databaseFile = appContext.getDatabasePath(DATABASE_NAME)
                if (!databaseFile.exists()) {
                    // With no file yet, the bundled asset is copied first so the updates apply on
                    // top of it.
                    refreshDatabaseFromAsset(appContext)
                }
                // The singleton is closed so that this direct connection is the only writer. get
                // reopens the file afterwards.
                instance?.close()
                instance = null

                SQLiteDatabase.openDatabase(
                    databaseFile.path,
                    null,
                    SQLiteDatabase.OPEN_READWRITE
                ).use { db ->
                    db.beginTransaction()
                    // Any exception skips setTransactionSuccessful, so endTransaction rolls back
                    // the whole batch and the exception propagates. In that case the preference
                    // below is not written.
                    try {
                        // Created on demand because a bundled or downloaded file may not have
                        // app_metadata.
                        ensureMetadataTable(db)
                        updates.forEach { itemUpdate ->
                            val tableName = itemUpdate.table.checkedTableName()
                            val mergeTable = itemUpdate.mergeTable?.checkedTableName()
                            val mergeTitle = itemUpdate.mergeTitle?.takeIf { it.isNotBlank() }
                            // A merge applies when a non-blank mergeTitle targets this same table,
                            // either by naming it or by leaving mergeTable null.
                            val mergesWithExisting = mergeTitle != null && (mergeTable == null || mergeTable == tableName)
                            // A merge title equal to the item's own title is dropped, since
                            // looking it up would return the same row as updateId.
                            val normalizedMergeTitle = mergeTitle?.takeIf { mergesWithExisting && it != itemUpdate.title }

                            // An item merged from another table removes that table's entry with the merge title.
                            if (mergeTable != null && mergeTable != tableName && mergeTitle != null) {
                                db.execSQL("DELETE FROM $mergeTable WHERE title = ?", arrayOf(mergeTitle))
                            }
                            val updateId = findContentIdByTitle(db, tableName, itemUpdate.title)
                            val mergeId = normalizedMergeTitle?.let { findContentIdByTitle(db, tableName, it) }
                            // The row holding the merge title is preferred, so it keeps its id.
                            // For example, mergeId 7 and updateId 12 update row 7 and delete row
                            // 12.
                            val targetId = mergeId ?: updateId
                            // When no row matches, the insert uses id max + 1 (ids 1..40 give 41,
                            // and an empty table gives 1) and starts with isFavorite 0.
                            if (targetId == null) {
                                val insertId = db.rawQuery(
                                    "SELECT COALESCE(MAX(id), 0) + 1 FROM $tableName",
                                    null
                                ).use { cursor ->
                                    if (cursor.moveToFirst()) cursor.getInt(0) else 1
                                }
                                // img is written only on tables that have that column, so tables
                                // without it still accept the insert.
                                if (hasColumn(db, tableName, "img")) {
                                    db.execSQL(
                                        "INSERT INTO $tableName (id, title, `group`, html, isFavorite, showHeader, img) VALUES (?, ?, ?, ?, 0, ?, ?)",
                                        arrayOf(
                                            insertId,
                                            itemUpdate.title,
                                            itemUpdate.group,
                                            itemUpdate.html,
                                            if (itemUpdate.showHeader) 1 else 0,
                                            itemUpdate.img
                                        )
                                    )
                                } else {
                                    db.execSQL(
                                        "INSERT INTO $tableName (id, title, `group`, html, isFavorite, showHeader) VALUES (?, ?, ?, ?, 0, ?)",
                                        arrayOf(
                                            insertId,
                                            itemUpdate.title,
                                            itemUpdate.group,
                                            itemUpdate.html,
                                            if (itemUpdate.showHeader) 1 else 0
                                        )
                                    )
                                }
                            } else {
                                // When both titles exist on different rows, the item's own row is
                                // removed so its title is not left duplicated once the merge row
                                // takes it.
                                if (updateId != null && mergeId != null && updateId != mergeId) {
                                    db.execSQL("DELETE FROM $tableName WHERE id = ?", arrayOf(updateId))
                                }
                                if (hasColumn(db, tableName, "img")) {
                                    db.execSQL(
                                        "UPDATE $tableName SET title = ?, `group` = ?, html = ?, showHeader = ?, img = ? WHERE id = ?",
                                        arrayOf(
                                            itemUpdate.title,
                                            itemUpdate.group,
                                            itemUpdate.html,
                                            if (itemUpdate.showHeader) 1 else 0,
                                            itemUpdate.img,
                                            targetId
                                        )
                                    )
                                } else {
                                    db.execSQL(
                                        "UPDATE $tableName SET title = ?, `group` = ?, html = ?, showHeader = ? WHERE id = ?",
                                        arrayOf(
                                            itemUpdate.title,
                                            itemUpdate.group,
                                            itemUpdate.html,
                                            if (itemUpdate.showHeader) 1 else 0,
                                            targetId
                                        )
                                    )
                                }
                                if (mergeId != null && mergeId != targetId) {
                                    db.execSQL("DELETE FROM $tableName WHERE id = ?", arrayOf(mergeId))
                                }
                            }
                            // Only items with both a key and a modification stamp are recorded,
                            // which is what readAppliedJsonItemModifiedAt later returns.
                            if (itemUpdate.itemKey.isNotBlank() && itemUpdate.modifiedAt.isNotBlank()) {
                                writeAppliedJsonItemModifiedAt(db, itemUpdate.itemKey, itemUpdate.modifiedAt)
                            }
                        }
                        db.setTransactionSuccessful()
                    } finally {
                        db.endTransaction()
                    }
                }
                // Written only after the transaction commits. apply saves the preference
                // asynchronously.
                appContext.getSharedPreferences(DATABASE_UPDATES_PREFS, Context.MODE_PRIVATE)
                    .edit()
                    .putBoolean(REMOTE_DATABASE_INSTALLED_KEY, true)
                    .apply()
            }
        }

        /**
         * key is the primary key, so the INSERT OR REPLACE in writeAppliedJsonItemModifiedAt
         * overwrites an item's stamp instead of adding a row.
         */
        private fun ensureMetadataTable(db: SQLiteDatabase) {
            db.execSQL(
                "CREATE TABLE IF NOT EXISTS $DATABASE_METADATA_TABLE_NAME (key TEXT PRIMARY KEY, value TEXT NOT NULL)"
            )
        }

        private fun writeAppliedJsonItemModifiedAt(db: SQLiteDatabase, itemKey: String, modifiedAt: String) {
            db.execSQL(
                "INSERT OR REPLACE INTO $DATABASE_METADATA_TABLE_NAME(key, value) VALUES (?, ?)",
                arrayOf("$DATABASE_JSON_ITEM_MODIFIED_PREFIX$itemKey", modifiedAt)
            )
        }

        /**
         * When several rows share a title the lowest id wins, and null is returned when none
         * match.
         */
        private fun findContentIdByTitle(db: SQLiteDatabase, tableName: String, title: String): Int? {
            return db.rawQuery(
                "SELECT id FROM $tableName WHERE title = ? ORDER BY id LIMIT 1",
                arrayOf(title)
            ).use { cursor ->
                if (cursor.moveToFirst()) cursor.getInt(0) else null
            }
        }

        /**
         * A downloaded database is kept only if the flag is set, the file exists with valid
         * content tables and its version is at least the asset's. For example, 5 against 5 keeps
         * it, while 4 against 5 falls through to a fresh asset copy that returns the saved
         * favourites.
         */
        private fun prepareDatabase(context: Context): Map<ContentTable, Set<Int>> {
            val databaseFile = context.getDatabasePath(DATABASE_NAME)
            val prefs = context.getSharedPreferences(DATABASE_UPDATES_PREFS, Context.MODE_PRIVATE)
            val remoteDatabaseInstalled = prefs.getBoolean(REMOTE_DATABASE_INSTALLED_KEY, false)

            if (
                remoteDatabaseInstalled &&
                databaseFile.exists() &&
                hasExpectedContentTables(databaseFile.path)
            ) {
                // An unreadable asset reads as 0, which any installed version meets.
                if (readDatabaseContentVersion(databaseFile.path) >= readAssetContentDbVersion(context)) {
                    populateContentTablesFromSources(databaseFile.path)
                    return emptyMap()
                }
                // The installed remote database is older than the bundled asset; clear its download state.
                prefs.edit()
                    .remove(PREF_DB_ETAG)
                    .remove(PREF_DB_LAST_MODIFIED)
                    .remove(PREF_DB_CONTENT_LENGTH)
                    .remove(PREF_DB_CONTENT_VERSION)
                    .putBoolean(REMOTE_DATABASE_INSTALLED_KEY, false)
                    .apply()
            }
            // Also reached on first launch, when no file exists and the favourites map comes back
            // empty.
            val favoritePsalmIds = refreshDatabaseFromAsset(context)
            populateContentTablesFromSources(databaseFile.path)
            return favoritePsalmIds
        }

        /**
         * Framework SQLite opens only filesystem paths, so the asset is copied to a cache file.
         * The copy is deleted before and after the read, and any failure yields 0.
         */
        private fun readAssetContentDbVersion(context: Context): Long {
            val assetCopyFile = File(context.cacheDir, "asset_version_$DATABASE_NAME")
            return runCatching {
                assetCopyFile.delete()
                context.assets.open(DATABASE_ASSET_PATH).use { input ->
                    assetCopyFile.outputStream().use { output ->
                        input.copyTo(output)
                    }
                }
                readDatabaseContentVersion(assetCopyFile.path)
            }.getOrDefault(0L).also {
                assetCopyFile.delete()
            }
        }

        /**
         * Saves favourites from the current file and deletes it with its side files. It then
         * copies the asset into place and returns the saved favourites for the caller to restore.
         * A missing asset makes assets.open throw.
         */
        private fun refreshDatabaseFromAsset(context: Context): Map<ContentTable, Set<Int>> {
            val databaseFile = context.getDatabasePath(DATABASE_NAME)
            // ContentTable is refreshed from the outgoing file so the favourites read matches its
            // tables, and again from the asset copy at the end.
            populateContentTablesFromSources(databaseFile.path)
            val favoritePsalmIds = readFavoritePsalmIds(databaseFile.path)
            context.deleteDatabase(DATABASE_NAME)
            databaseFile.parentFile?.mkdirs()
            context.assets.open(DATABASE_ASSET_PATH).use { input ->
                databaseFile.outputStream().use { output ->
                    input.copyTo(output)
                }
            }
            populateContentTablesFromSources(databaseFile.path)
            return favoritePsalmIds
        }

        /**
         * True only if the sources table lists at least one table and every listed table has a
         * valid name, exists and has all content columns. Any error counts as false.
         */
        private fun hasExpectedContentTables(databasePath: String): Boolean {
            return runCatching {
                val file = File(databasePath)
                if (!file.exists()) return false

                SQLiteDatabase.openDatabase(
                    databasePath,
                    null,
                    SQLiteDatabase.OPEN_READONLY
                ).use { database ->
                    val sources = readSources(database)
                    if (sources.isEmpty()) return false
                    sources.all { source ->
                        ContentTable.isValidTableName(source.tableName) &&
                                hasTable(database, source.tableName) &&
                                hasContentColumns(database, source.tableName)
                    }
                }
            }.getOrDefault(false)
        }

        /**
         * Unlike hasExpectedContentTables, invalid sources are filtered out rather than failing
         * the check. An error switches ContentTable to its fallback, while a missing file returns
         * without touching it.
         */
        private fun populateContentTablesFromSources(databasePath: String) {
            runCatching {
                val file = File(databasePath)
                if (!file.exists()) return
                SQLiteDatabase.openDatabase(
                    databasePath,
                    null,
                    SQLiteDatabase.OPEN_READONLY
                ).use { database ->
                    ContentTable.populateFromSources(
                        readSources(database).filter { source ->
                            ContentTable.isValidTableName(source.tableName) &&
                                    hasTable(database, source.tableName) &&
                                    hasContentColumns(database, source.tableName)
                        }
                    )
                }
            }.onFailure {
                ContentTable.resetToFallback()
            }
        }

        /**
         * Returns source rows in id order, or an empty list when there is no sources table.
         */
        private fun readSources(db: SQLiteDatabase): List<Source> {
            if (!hasTable(db, "sources")) return emptyList()
            val columns = db.rawQuery("PRAGMA table_info(sources)", null).use { cursor ->
                buildSet {
                    while (cursor.moveToNext()) add(cursor.getString(1))
                }
            }
            // Accept any of the known spellings of the grouped column; default to 0 when it is absent.
            val groupedColumn = columns.firstOrNull { column ->
                column.equals("isGrouped", ignoreCase = true) ||
                        column.equals("is_grouped", ignoreCase = true) ||
                        column.equals("grouped", ignoreCase = true)
            }
            // A column named is_grouped, for example, is selected as `is_grouped` AS isGrouped.
            // With no such column a constant 0 is selected, so cursor index 3 always exists.
            val groupedSelect = if (groupedColumn == null) {
                ", 0 AS isGrouped"
            } else {
                ", `$groupedColumn` AS isGrouped"
            }

            return db.rawQuery(
                "SELECT id, name, `table`$groupedSelect FROM sources ORDER BY id",
                null
            ).use { cursor ->
                buildList {
                    while (cursor.moveToNext()) {
                        // Only 1, true or yes (in any case, after trimming) count as grouped.
                        // Anything else, including null, is false.
                        val grouped = cursor.getString(3)?.trim()
                        val groupedValue = grouped == "1" ||
                                grouped.equals("true", ignoreCase = true) ||
                                grouped.equals("yes", ignoreCase = true)
                        add(
                            Source(
                                id = cursor.getInt(0),
                                name = cursor.getString(1),
                                tableName = cursor.getString(2),
                                isGrouped = groupedValue
                            )
                        )
                    }
                }
            }
        }

        /**
         * Only real tables in sqlite_master count; a view with the same name does not.
         */
        private fun hasTable(db: SQLiteDatabase, tableName: String): Boolean {
            return db.rawQuery(
                "SELECT name FROM sqlite_master WHERE type = 'table' AND name = ? LIMIT 1",
                arrayOf(tableName)
            ).use { cursor -> cursor.moveToFirst() }
        }

        private fun hasContentColumns(db: SQLiteDatabase, tableName: String): Boolean {
            val checkedTableName = ContentTable.requireValidTableName(tableName)
            val columns = db.rawQuery("PRAGMA table_info($checkedTableName)", null).use { cursor ->
                buildSet {
                    while (cursor.moveToNext()) add(cursor.getString(1))
                }
            }
            return listOf("id", "title", "group", "html", "isFavorite", "showHeader")
                .all { it in columns }
        }

        /**
         * Stops at the first case-insensitive match.
         */
        private fun hasColumn(db: SQLiteDatabase, tableName: String, columnName: String): Boolean {
            val checkedTableName = ContentTable.requireValidTableName(tableName)
            return db.rawQuery("PRAGMA table_info($checkedTableName)", null).use { cursor ->
                var found = false
                while (!found && cursor.moveToNext()) {
                    found = cursor.getString(1).equals(columnName, ignoreCase = true)
                }
                found
            }
        }

        /**
         * Maps each ContentTable entry to the ids with isFavorite = 1. A missing table or column
         * yields an empty set for that entry only, and a missing file yields an empty map.
         */
        private fun readFavoritePsalmIds(databasePath: String): Map<ContentTable, Set<Int>> {
            return runCatching {
                val file = File(databasePath)
                if (!file.exists()) return emptyMap()

                SQLiteDatabase.openDatabase(
                    databasePath,
                    null,
                    SQLiteDatabase.OPEN_READONLY
                ).use { database ->
                    ContentTable.entries.associateWith { contentTable ->
                        val tableName = contentTable.checkedTableName()
                        runCatching {
                            database.rawQuery(
                                "SELECT id FROM $tableName WHERE isFavorite = 1",
                                null
                            ).use { cursor ->
                                buildSet {
                                    while (cursor.moveToNext()) add(cursor.getInt(0))
                                }
                            }
                        }.getOrDefault(emptySet())
                    }
                }
            }.getOrDefault(emptyMap())
        }

        /**
         * Marks the saved ids with one UPDATE each and never clears existing flags. This overload
         * takes the direct connection used after a file swap.
         */
        private fun restoreFavorites(db: SQLiteDatabase, favoritePsalmIds: Map<ContentTable, Set<Int>>) {
            favoritePsalmIds.forEach { (contentTable, ids) ->
                val tableName = contentTable.checkedTableName()
                ids.forEach { id ->
                    db.execSQL("UPDATE $tableName SET isFavorite = 1 WHERE id = ?", arrayOf(id))
                }
            }
        }

        /**
         * Same marking as the overload above, but for the helper's connection in get.
         */
        private fun restoreFavorites(db: SupportSQLiteDatabase, favoritePsalmIds: Map<ContentTable, Set<Int>>) {
            favoritePsalmIds.forEach { (contentTable, ids) ->
                val tableName = contentTable.checkedTableName()
                ids.forEach { id ->
                    db.execSQL("UPDATE $tableName SET isFavorite = 1 WHERE id = ?", arrayOf(id))
                }
            }
        }
    }
}
