package ro.priretro.pravila.data

import java.net.HttpURLConnection

private const val NETWORK_TIMEOUT_MS = 15_000
private const val UPDATE_DATABASE_PATH = "/update.db"
private const val JSON_MANIFEST_PATH = "/updates"
private const val JSON_DETAILS_PATH = "/updates/details"
private const val JSON_BUNDLE_PATH = "/updates/bundle"
private const val HEADER_DATABASE_CONTENT_VERSION = "X-Database-Content-Version"
private const val PREFS_NAME = "database_updates"
private const val PREF_DB_ETAG = "db_etag"
private const val PREF_DB_LAST_MODIFIED = "db_last_modified"
private const val PREF_DB_CONTENT_LENGTH = "db_content_length"
private const val PREF_DB_CONTENT_VERSION = "db_content_version"
private const val PREF_REMOTE_DATABASE_INSTALLED = "remote_database_installed"
private const val PREF_JSON_FINGERPRINT = "json_fingerprint"
private const val PREF_JSON_ITEM_MODIFIED_AT = "json_item_modified_at"
private const val PREF_JSON_FILE_SIGNATURES = "json_file_signatures"
private const val PREF_JSON_ITEM_SIGNATURES = "json_item_signatures"

/**
 * HttpURLConnection is not Closeable, so this disconnects after block returns or throws and passes
 * on its result.
 */
private inline fun <T : HttpURLConnection, R> T.use(block: (T) -> R): R {
    return try {
        block(this)
    } finally {
        disconnect()
    }
}
