package ro.priretro.pravila.data

const val DATABASE_NAME = "pravila.db"

/**
 * Resolves to "databases/pravila.db", so renaming DATABASE_NAME also moves this path.
 */
private const val DATABASE_ASSET_PATH = "databases/$DATABASE_NAME"

private const val METADATA_TABLE = "app_metadata"

private const val PREFS_NAME = "database_updates"

private const val PREF_DB_ETAG = "db_etag"

private const val PREF_DB_LAST_MODIFIED = "db_last_modified"

private const val PREF_DB_CONTENT_LENGTH = "db_content_length"

private const val PREF_DB_CONTENT_VERSION = "db_content_version"

private const val PREF_REMOTE_DATABASE_INSTALLED = "remote_database_installed"

private const val CONTENT_DB_VERSION_KEY = "content_db_version"

private const val JSON_ITEM_MODIFIED_AT_PREFIX = "json_item_modified_at:"

/**
 * Routes tableName through requireValidTableName so callers get the checked name.
 */
internal fun ContentTable.checkedTableName(): String {
    return ContentTable.requireValidTableName(tableName)
}
