/*
 * Checks a content server for two kinds of update and installs them: a whole replacement database
 * file and per-item JSON content. checkForUpdate sends a HEAD request for the database and fetches
 * the JSON manifest. It compares both with what SharedPreferences and AppDatabase record, then
 * returns an AvailableContentUpdate describing only what changed, or null. downloadAndInstall
 * takes that result and installs the database first. It then fetches the JSON bundle, keeps
 * entries newer than what is applied, hands them to AppDatabase and saves the new fingerprint and
 * signatures. Both run on Dispatchers.IO, and each request sends a bearer token when one is
 * configured.
 */
package ro.priretro.pravila.data

import android.content.Context
import android.util.Base64
import androidx.core.content.edit
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import ro.priretro.pravila.BuildConfig

/**
 * Used as both the connect and the read timeout of each request, in milliseconds (15 seconds).
 */
private const val NETWORK_TIMEOUT_MS = 15_000
/**
 * These paths are appended to the base URL by urlFor, which first strips trailing slashes from the
 * base.
 */
private const val UPDATE_DATABASE_PATH = "/update.db"
private const val JSON_MANIFEST_PATH = "/updates"
private const val JSON_DETAILS_PATH = "/updates/details"
private const val JSON_BUNDLE_PATH = "/updates/bundle"
/**
 * Header carrying the remote database's numeric content version; if it is missing or not a number,
 * the version counts as 0.
 */
private const val HEADER_DATABASE_CONTENT_VERSION = "X-Database-Content-Version"
private const val PREFS_NAME = "database_updates"
private const val PREF_DB_ETAG = "db_etag"
private const val PREF_DB_LAST_MODIFIED = "db_last_modified"
private const val PREF_DB_CONTENT_LENGTH = "db_content_length"
private const val PREF_DB_CONTENT_VERSION = "db_content_version"
/**
 * Set to true once a downloaded database has been swapped in.
 */
private const val PREF_REMOTE_DATABASE_INSTALLED = "remote_database_installed"
private const val PREF_JSON_FINGERPRINT = "json_fingerprint"
private const val PREF_JSON_ITEM_MODIFIED_AT = "json_item_modified_at"
private const val PREF_JSON_FILE_SIGNATURES = "json_file_signatures"
private const val PREF_JSON_ITEM_SIGNATURES = "json_item_signatures"

/**
 * The content server: BuildConfig's URL, unless the system property pravila.updateBaseUrl points
 * the app at another one (a local server, for instance).
 */
internal fun remoteUpdateBaseUrl(): String =
    System.getProperty("pravila.updateBaseUrl") ?: BuildConfig.REMOTE_UPDATE_BASE_URL

private inline fun <T : HttpURLConnection, R> T.use(block: (T) -> R): R {
    return try {
        block(this)
    } finally {
        disconnect()
    }
}

class DatabaseUpdateManager(private val context: Context) {
    /**
     * Preferences and cache paths come from the application context, so an Activity passed in is
     * not held for file or preference access.
     */
    private val appContext = context.applicationContext
    private val prefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    @Throws(IOException::class, JSONException::class)
    private fun readUpdateDetails(urlString: String, changedFilenames: Set<String>): List<String> {
        val connection = URL(urlString).openConnection() as HttpURLConnection
        connection.requestMethod = "GET"
        connection.connectTimeout = NETWORK_TIMEOUT_MS
        connection.readTimeout = NETWORK_TIMEOUT_MS
        applyUpdateAuthHeader(connection)
        connection.instanceFollowRedirects = true
        return try {
            if (connection.responseCode == HttpURLConnection.HTTP_NOT_FOUND) return emptyList()
            if (connection.responseCode !in 200..299) return emptyList()

            // Reads the whole body into memory. Malformed JSON throws JSONException, which
            // checkForUpdate turns into an empty list.
            val payload = JSONObject(connection.inputStream.bufferedReader().use { it.readText() })
            val filesArray = payload.optJSONArray("files")
            if (filesArray != null) {
                // Only titles of the changed files are reported.
                buildList {
                    for (index in 0 until filesArray.length()) {
                        val item = filesArray.optJSONObject(index) ?: continue
                        if (item.optString("filename").trim() !in changedFilenames) continue
                        val titlesArray = item.optJSONArray("titles") ?: JSONArray()
                        for (titleIndex in 0 until titlesArray.length()) {
                            val title = titlesArray.optString(titleIndex).trim()
                            if (title.isNotBlank()) add(title)
                        }
                    }
                }
            } else {
                // Without a "files" array the titles carry no filename, so every title is reported
                // whatever changedFilenames holds.
                val titlesArray = payload.optJSONArray("titles") ?: JSONArray()
                buildList {
                    for (index in 0 until titlesArray.length()) {
                        val title = titlesArray.optString(index).trim()
                        if (title.isNotBlank()) add(title)
                    }
                }
            }
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Returns null when no base URL is set or nothing changed. Exceptions from the HEAD and
     * manifest requests reach the caller; only the details request is guarded.
     */
    suspend fun checkForUpdate(): AvailableContentUpdate? = withContext(Dispatchers.IO) {
        val baseUrl = remoteUpdateBaseUrl().takeIf { it.isNotBlank() } ?: return@withContext null
        val installedContentVersion = AppDatabase.readInstalledContentDbVersion(appContext)
        // The remote database is offered only if its content version is above the installed one
        // and it does not match what the last install saved. For example, installed 5, remote 6
        // and saved 5 means it is offered; remote 6 with saved 6 means it is skipped.
        val database = readRemoteDatabaseMetadata(urlFor(baseUrl, UPDATE_DATABASE_PATH))
            ?.takeIf { it.contentVersion > installedContentVersion }
            ?.takeIf { !matchesSavedDatabaseVersion(it) }
        val json = readJsonManifest(urlFor(baseUrl, JSON_MANIFEST_PATH))
        val savedFingerprint = prefs.getString(KEY_JSON_FINGERPRINT, null)
        val savedJsonFiles = readSavedJsonFileSignatures()
        val savedJsonItems = AppDatabase.readAppliedJsonItemModifiedAt(appContext)
        // True when the saved fingerprint equals either the manifest's current fingerprint or its
        // legacyFingerprint.
        val hasSavedJsonFingerprint = json != null &&
            (savedFingerprint == json.fingerprint || savedFingerprint == json.legacyFingerprint)

        // When no per-file or per-item state is recorded but the saved fingerprint already
        // matches, the current fingerprint and file signatures are written here during the check.
        // Later checks then have per-file signatures to compare against.
        if (json != null && savedJsonFiles.isEmpty() && savedJsonItems.isEmpty() && hasSavedJsonFingerprint) {
            prefs.edit {
                putString(KEY_JSON_FINGERPRINT, json.fingerprint)
                putString(KEY_JSON_FILE_SIGNATURES, json.fileSignaturesJson)
            }
        }

        // Items are sorted by key, modifiedAt and signature so the order is stable regardless of
        // manifest order.
        val changedJsonItems = json?.let { manifest ->
            manifest.items
                .sortedWith(compareBy<JsonManifestItem> { it.key }.thenBy { it.modifiedAt }.thenBy { it.signature })
                .filter { item ->
                    val savedItemModifiedAt = savedJsonItems[item.key]
                    // A key with no saved value is kept even if its remote modifiedAt is blank; a
                    // saved key needs a strictly newer remote value.
                    savedItemModifiedAt == null || isRemoteModifiedAtNewer(
                        remoteModifiedAt = item.modifiedAt,
                        savedModifiedAt = savedItemModifiedAt,
                    )
                }
        }.orEmpty()
        val changedJsonFiles = json?.let { manifest ->
            val changedFilenames = changedJsonItems.mapTo(linkedSetOf(), JsonManifestItem::filename)
            // When the manifest lists items, the changed files are exactly the files holding a
            // changed item. Otherwise files are compared one by one against saved signatures.
            if (manifest.items.isNotEmpty()) {
                manifest.files.filter { file -> file.filename in changedFilenames }
            } else {
                manifest.files.filter { file ->
                    val savedSignature = savedJsonFiles[file.filename]
                    // A file with a saved signature counts as changed when its signature differs.
                    if (savedSignature != null) {
                        savedSignature != file.signature
                    } else {
                        // A file never seen before counts as changed if other signatures are saved
                        // or if the fingerprint does not match. For example, no saved signatures
                        // plus a matching fingerprint means no file changed.
                        savedJsonFiles.isNotEmpty() || !hasSavedJsonFingerprint
                    }
                }
            }
        } ?: emptyList()
        val changedJsonFilenames = changedJsonFiles.mapTo(linkedSetOf(), JsonManifestFile::filename)
        val changedJsonItemKeys = changedJsonItems.mapTo(linkedSetOf(), JsonManifestItem::key)
        val changedJsonItemSignatures = changedJsonItems.mapTo(linkedSetOf(), JsonManifestItem::signature)
        // Non-null only when something on the JSON side changed. If this is null and the database
        // is null too, there is nothing to offer.
        val changedJsonFingerprint = json
            ?.takeIf { manifest ->
                manifest.fingerprint != null && (changedJsonFiles.isNotEmpty() || changedJsonItems.isNotEmpty())
            }
            ?.fingerprint
        // Unknown or non-positive sizes add 0. For example, a database length of 1000 plus files
        // of 200 and -1 gives 1200.
        val totalBytes = (database?.contentLength?.takeIf { it > 0L } ?: 0L) +
            changedJsonFiles.sumOf { it.size.takeIf { size -> size > 0L } ?: 0L }

        if (database == null && changedJsonFingerprint == null) return@withContext null

        AvailableContentUpdate(
            database = database,
            jsonFingerprint = changedJsonFingerprint,
            jsonCount = changedJsonFiles.size,
            details = runCatching {
                // Details are fetched only when some file changed. Any failure there, including
                // IOException or JSONException, yields empty details rather than failing the whole
                // check.
                if (changedJsonFilenames.isEmpty()) emptyList() else readUpdateDetails(
                    urlFor(baseUrl, JSON_DETAILS_PATH),
                    changedJsonFilenames
                )
            }.getOrDefault(emptyList()),
            jsonFileSignatures = json?.fileSignaturesJson,
            jsonItemSignatures = json?.itemModifiedAtJson,
            changedJsonFilenames = changedJsonFilenames,
            changedJsonItemKeys = changedJsonItemKeys,
            changedJsonItemSignatures = changedJsonItemSignatures,
            updateSizeBytes = totalBytes,
        )
    }

    /**
     * Does nothing without a base URL. Download, replace or JSON failures propagate to the caller.
     */
    suspend fun downloadAndInstall(update: AvailableContentUpdate) = withContext(Dispatchers.IO) {
        val baseUrl = remoteUpdateBaseUrl().takeIf { it.isNotBlank() } ?: return@withContext

        update.database?.let { remoteDatabase ->
            val downloadedFile = downloadDatabase(urlFor(baseUrl, UPDATE_DATABASE_PATH))
            try {
                // Preferences are written only after replaceDatabase returns. If the replace
                // throws, the saved version stays unchanged and the same update is offered again.
                AppDatabase.replaceDatabase(appContext, downloadedFile)
                prefs.edit {
                    putString(KEY_DATABASE_ETAG, remoteDatabase.etag)
                    putLong(KEY_DATABASE_LAST_MODIFIED, remoteDatabase.lastModified)
                    putLong(KEY_DATABASE_CONTENT_LENGTH, remoteDatabase.contentLength)
                    putLong(KEY_DATABASE_CONTENT_VERSION, remoteDatabase.contentVersion)
                    putBoolean(PREF_REMOTE_DATABASE_INSTALLED, true)
                }
            } finally {
                // The cache copy is deleted whether the replace succeeded or threw.
                downloadedFile.delete()
            }
        }

        if (update.hasJsonUpdate) {
            // Read before the download so downloadJsonUpdates can skip bundle entries that are not
            // newer than what is already applied.
            val existingItemModifiedAt = AppDatabase.readAppliedJsonItemModifiedAt(appContext)
            val downloadResult = downloadJsonUpdates(
                urlFor(baseUrl, JSON_BUNDLE_PATH),
                update.changedJsonFilenames,
                update.changedJsonItemKeys,
                existingItemModifiedAt,
            )
            AppDatabase.applyJsonUpdates(appContext, downloadResult.updates)
            // Read again after applying, so the saved map reflects what AppDatabase actually
            // recorded.
            val appliedItemModifiedAt = AppDatabase.readAppliedJsonItemModifiedAt(appContext)
            // If nothing is recorded as applied, the fingerprint is not saved, so the next check
            // finds the same JSON update again.
            if (appliedItemModifiedAt.isNotEmpty()) {
                prefs.edit {
                    putString(KEY_JSON_FINGERPRINT, update.jsonFingerprint)
                    update.jsonFileSignatures?.let { signatures -> putString(KEY_JSON_FILE_SIGNATURES, signatures) }
                    putString(KEY_JSON_ITEM_MODIFIED_AT, JSONObject(appliedItemModifiedAt).toString())
                    // Item state is kept as the modifiedAt map, so any stored item-signature set
                    // is removed.
                    remove(KEY_JSON_ITEM_SIGNATURES)
                }
            }
        }
    }

    /**
     * Decides whether the remote database is the one last installed. A positive saved content
     * version decides by equality alone. Otherwise the remote file's strongest header is compared:
     * the ETag if sent, else Last-Modified together with the length, else the length alone. For
     * example, a remote file with no ETag, lastModified 500 and length 900 matches only if 500 and
     * 900 were both saved.
     */
    private fun matchesSavedDatabaseVersion(remoteDatabase: AvailableDatabaseFile): Boolean {
        val savedEtag = prefs.getString(KEY_DATABASE_ETAG, null)
        val savedLastModified = prefs.getLong(KEY_DATABASE_LAST_MODIFIED, 0L)
        val savedContentLength = prefs.getLong(KEY_DATABASE_CONTENT_LENGTH, -1L)
        val savedContentVersion = prefs.getLong(KEY_DATABASE_CONTENT_VERSION, 0L)

        if (savedContentVersion > 0 && remoteDatabase.contentVersion == savedContentVersion) return true
        // Nothing was ever saved, so nothing can match.
        if (savedEtag == null && savedLastModified <= 0L && savedContentLength < 0L) return false

        return when {
            remoteDatabase.etag != null -> remoteDatabase.etag == savedEtag
            remoteDatabase.lastModified > 0L -> {
                remoteDatabase.lastModified == savedLastModified &&
                    remoteDatabase.contentLength == savedContentLength
            }
            remoteDatabase.contentLength >= 0L -> remoteDatabase.contentLength == savedContentLength
            else -> false
        }
    }

    private fun applyUpdateAuthHeader(connection: HttpURLConnection) {
        // With a blank token the request goes out without an Authorization header.
        val token = BuildConfig.REMOTE_UPDATE_AUTH_TOKEN.takeIf { it.isNotBlank() } ?: return
        connection.setRequestProperty("Authorization", "Bearer $token")
    }

    /**
     * Reads headers only. A 404 or any other non-2xx status means there is no remote database.
     * lastModified is 0 and the length is -1 when those headers are absent.
     */
    private fun readRemoteDatabaseMetadata(urlString: String): AvailableDatabaseFile? {
        val connection = URL(urlString).openConnection() as HttpURLConnection
        connection.requestMethod = "HEAD"
        connection.connectTimeout = NETWORK_TIMEOUT_MS
        connection.readTimeout = NETWORK_TIMEOUT_MS
        applyUpdateAuthHeader(connection)
        connection.instanceFollowRedirects = true
        return try {
            if (connection.responseCode == HttpURLConnection.HTTP_NOT_FOUND) return null
            if (connection.responseCode !in 200..299) return null
            AvailableDatabaseFile(
                etag = connection.getHeaderField("ETag"),
                lastModified = connection.lastModified,
                contentLength = connection.getHeaderFieldLong("Content-Length", -1L),
                contentVersion = connection.getHeaderField(HEADER_DATABASE_CONTENT_VERSION)?.toLongOrNull() ?: 0L,
            )
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Builds the manifest from "files" and "items"; a missing array counts as empty. Files need a
     * non-blank filename, and items need a non-blank filename, key and signature.
     */
    private fun readJsonManifest(urlString: String): JsonManifest? {
        val connection = URL(urlString).openConnection() as HttpURLConnection
        connection.requestMethod = "GET"
        connection.connectTimeout = NETWORK_TIMEOUT_MS
        connection.readTimeout = NETWORK_TIMEOUT_MS
        applyUpdateAuthHeader(connection)
        connection.instanceFollowRedirects = true
        return try {
            if (connection.responseCode == HttpURLConnection.HTTP_NOT_FOUND) return null
            if (connection.responseCode !in 200..299) return null

            val payload = JSONObject(connection.inputStream.bufferedReader().use { it.readText() })
            val filesArray = payload.optJSONArray("files") ?: JSONArray()
            val files = mutableListOf<JsonManifestFile>()
            for (index in 0 until filesArray.length()) {
                val item = filesArray.optJSONObject(index) ?: continue
                val filename = item.optString("filename").trim()
                val signature = item.optString("sha256").trim()
                val modifiedAt = item.optString("modifiedAt").trim()
                val size = item.optLong("size", 0L)
                if (filename.isNotBlank()) {
                    files.add(
                        JsonManifestFile(
                            filename = filename,
                            sha256 = signature,
                            modifiedAt = modifiedAt,
                            size = size,
                        )
                    )
                }
            }

            val itemsArray = payload.optJSONArray("items") ?: JSONArray()
            val items = mutableListOf<JsonManifestItem>()
            for (index in 0 until itemsArray.length()) {
                val item = itemsArray.optJSONObject(index) ?: continue
                val filename = item.optString("filename").trim()
                val key = item.optString("key").trim()
                val signature = item.optString("signature").trim()
                val modifiedAt = item.optString("modifiedAt").trim()
                if (filename.isNotBlank() && key.isNotBlank() && signature.isNotBlank()) {
                    items.add(
                        JsonManifestItem(
                            filename = filename,
                            key = key,
                            signature = signature,
                            modifiedAt = modifiedAt,
                        )
                    )
                }
            }

            // The fingerprint hashes sorted signatures joined with "|": item signatures when any
            // exist, otherwise file signatures. Sorting makes it independent of server order, so
            // signatures "b" and "a" both hash "a|b".
            val joinedSignatures = if (items.isNotEmpty()) {
                items.map { it.signature }.sorted().joinToString("|")
            } else {
                files.map { it.signature }.sorted().joinToString("|")
            }
            val fingerprint = sha256(joinedSignatures)
            // Lets a fingerprint saved from the files' legacy signatures still count as matching
            // in checkForUpdate.
            val legacyFingerprint = sha256(files.map { it.legacySignature }.sorted().joinToString("|"))
            JsonManifest(
                count = payload.optInt("count", filesArray.length()),
                fingerprint = fingerprint,
                legacyFingerprint = legacyFingerprint,
                files = files,
                items = items,
            )
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Streams the body into a fixed cache file and returns it; the caller must delete it. A
     * non-2xx status throws IllegalStateException. Any failure deletes the partial file and
     * rethrows.
     */
    private fun downloadDatabase(urlString: String): File {
        val output = File(appContext.cacheDir, "downloaded_pravila.db")
        // Removes any file left from an earlier download before writing.
        output.delete()

        return try {
            val connection = URL(urlString).openConnection() as HttpURLConnection
            connection.requestMethod = "GET"
            connection.connectTimeout = NETWORK_TIMEOUT_MS
            connection.readTimeout = NETWORK_TIMEOUT_MS
            applyUpdateAuthHeader(connection)
            connection.instanceFollowRedirects = true
            try {
                check(connection.responseCode in 200..299) {
                    "Database download failed with HTTP ${connection.responseCode}"
                }
                connection.inputStream.use { input ->
                    output.outputStream().use { stream -> input.copyTo(stream) }
                }
            } finally {
                connection.disconnect()
            }
            output
        } catch (error: Throwable) {
            output.delete()
            throw error
        }
    }

    private fun downloadJsonUpdates(
        urlString: String,
        changedFilenames: Set<String>,
        changedItemKeys: Set<String>,
        previousItemModifiedAt: Map<String, String>,
    ): JsonDownloadResult {
        // Non-2xx throws IllegalStateException, so downloadAndInstall stops before applying
        // anything from the JSON bundle.
        val connection = URL(urlString).openConnection() as HttpURLConnection
        connection.requestMethod = "GET"
        connection.connectTimeout = NETWORK_TIMEOUT_MS
        connection.readTimeout = NETWORK_TIMEOUT_MS
        applyUpdateAuthHeader(connection)
        connection.instanceFollowRedirects = true
        return try {
            check(connection.responseCode in 200..299) {
                "JSON update download failed with HTTP ${connection.responseCode}"
            }

            val payload = JSONObject(connection.inputStream.bufferedReader().use { it.readText() })
            val updatesArray = payload.optJSONArray("updates") ?: JSONArray()

            val candidates = mutableListOf<JSONObject>()
            for (index in 0 until updatesArray.length()) {
                val item = updatesArray.optJSONObject(index) ?: continue
                val filename = item.optString("filename").trim()
                // With a filename filter, only entries naming a changed file or naming no file
                // pass; an empty filter lets every entry through.
                if (changedFilenames.isNotEmpty() && filename.isNotBlank() && filename !in changedFilenames) continue

                // Content may be a single object or an array of objects; any other type is
                // ignored.
                when (val content = item.opt("content")) {
                    is JSONObject -> {
                        if (shouldConsiderJsonObject(content, changedItemKeys)) {
                            candidates.add(content)
                        }
                    }
                    is JSONArray -> {
                        for (i in 0 until content.length()) {
                            val jsonObject = content.optJSONObject(i) ?: continue
                            if (shouldConsiderJsonObject(jsonObject, changedItemKeys)) {
                                candidates.add(jsonObject)
                            }
                        }
                    }
                }
            }

            // Starts from the applied modifiedAt values and rises per key as candidates are
            // accepted. For example, with applied "b" and sorted candidates "a", "c", "c", "d" for
            // one key, "a" is skipped, the first "c" is added, the second is skipped and "d" is
            // added. The list can therefore hold several entries per key, oldest first.
            val effectiveLatestModifiedAt = previousItemModifiedAt.toMutableMap()
            val updates = mutableListOf<JsonContentUpdate>()

            candidates
                .sortedWith(
                    compareBy<JSONObject> { itemKeyForJsonObject(it) }
                        .thenBy { jsonModifiedAt(it) }
                        .thenBy { signatureForJsonObject(it) }
                )
                .forEach { candidate ->
                    val itemKey = itemKeyForJsonObject(candidate)
                    val modifiedAt = jsonModifiedAt(candidate)
                    val savedModifiedAt = effectiveLatestModifiedAt[itemKey].orEmpty()

                    // A blank modifiedAt is never newer, so such candidates are dropped.
                    if (!isRemoteModifiedAtNewer(modifiedAt, savedModifiedAt)) return@forEach
                    // The mark advances only when addJsonObject accepted the object. A rejected
                    // one does not stop a later candidate with the same modifiedAt.
                    if (addJsonObject(updates, candidate)) {
                        effectiveLatestModifiedAt[itemKey] = modifiedAt
                    }
                }

            JsonDownloadResult(updates = updates)
        } finally {
            connection.disconnect()
        }
    }

    private fun shouldConsiderJsonObject(json: JSONObject, changedItemKeys: Set<String>): Boolean {
        // An empty key set applies no item filter.
        if (changedItemKeys.isEmpty()) return true
        return itemKeyForJsonObject(json) in changedItemKeys
    }

    /**
     * Returns the trimmed value, or null when the field is missing or blank.
     */
    private fun jsonText(json: JSONObject, name: String): String? =
        json.optString(name).trim().takeIf { it.isNotBlank() }

    /**
     * Returns false and adds nothing when the table is unknown, the title is missing or the
     * content is blank. Each field is looked up under alternative names in a fixed order, and the
     * first non-blank one wins.
     */
    private fun addJsonObject(updates: MutableList<JsonContentUpdate>, json: JSONObject): Boolean {
        // Only tables in the current ContentTable registry are accepted; until populateFromSources
        // has run, that means Psaltirea alone.
        val table = ContentTable.fromRemoteTableName(jsonText(json, "table").orEmpty())
            ?: return false
        val title = jsonText(json, "title") ?: return false
        val mergeTitle = jsonText(json, "_mergeTitle")
            ?: jsonText(json, "mergeTitle")
            ?: jsonText(json, "previousTitle")
        // A merge table name that is not in the registry gives a null mergeTable rather than a
        // rejection.
        val mergeTable = (
            jsonText(json, "_mergeTable")
                ?: jsonText(json, "mergeTable")
                ?: jsonText(json, "previousTable")
            )
            ?.let { ContentTable.fromRemoteTableName(it) }
        // The HTML is kept untrimmed; only a blank value rejects the object.
        val rawContent = json.optString("content").takeIf { it.isNotBlank() } ?: return false
        // Entries with neither a group nor a subtitle get "-".
        val group = jsonText(json, "group")
            ?: jsonText(json, "subtitle")
            ?: "-"
        // true, 1, "1" and "TRUE" give true; false, 0, "yes" and a missing field give false.
        val showHeader = when (val value = json.opt("showHeader")) {
            is Boolean -> value
            is Number -> value.toInt() != 0
            is String -> value == "1" || value.equals("true", ignoreCase = true)
            else -> false
        }
        // An image that is missing or fails to decode leaves img null while the item itself is
        // still added.
        val imageBytes = (json.optString("img").takeIf { it.isNotBlank() }
            ?: json.optString("image").takeIf { it.isNotBlank() })
            ?.let(::decodeImageBase64OrNull)

        updates.add(
            JsonContentUpdate(
                table = table,
                title = title,
                group = group,
                html = rawContent,
                showHeader = showHeader,
                img = imageBytes,
                mergeTitle = mergeTitle,
                mergeTable = mergeTable,
                itemKey = itemKeyForJsonObject(json),
                modifiedAt = jsonModifiedAt(json),
            )
        )
        return true
    }

    private fun decodeImageBase64OrNull(value: String): ByteArray? {
        // Strips a data-URL prefix, so "data:image/png;base64,XYZ" gives "XYZ". Without "base64,"
        // the whole string is decoded.
        val base64 = value.substringAfter("base64,", value).trim()
        if (base64.isBlank()) return null
        // Invalid Base64 throws IllegalArgumentException, which becomes null here.
        return runCatching { Base64.decode(base64, Base64.DEFAULT) }.getOrNull()
    }

    private fun readSavedJsonFileSignatures(): Map<String, String> {
        // Filename-to-signature map from the last save; a missing or malformed entry gives an
        // empty map.
        val raw = prefs.getString(KEY_JSON_FILE_SIGNATURES, null) ?: return emptyMap()
        return readStringMapJson(raw)
    }

    private fun readSavedJsonItemModifiedAt(): Map<String, String> {
        prefs.getString(KEY_JSON_ITEM_MODIFIED_AT, null)
            ?.let(::readStringMapJson)
            ?.let { return it }

        // Legacy item signatures are migrated to their modifiedAt values.
        val legacySignatures = prefs.getString(KEY_JSON_ITEM_SIGNATURES, null)
            ?.let(::readStringSetMapJson)
            ?: return emptyMap()
        return legacySignatures
            .mapValuesNotNull { (manifestKey, signatures) ->
                signatures
                    .mapNotNull { signature -> modifiedAtFromItemSignature(manifestKey, signature) }
                    .maxOrNull()
            }
            .also { migrated ->
                if (migrated.isNotEmpty()) {
                    prefs.edit {
                        putString(KEY_JSON_ITEM_MODIFIED_AT, JSONObject(migrated).toString())
                        remove(KEY_JSON_ITEM_SIGNATURES)
                    }
                }
            }
    }

    /**
     * Keys or values that are blank after trimming are dropped, and any parse failure returns an
     * empty map.
     */
    private fun readStringMapJson(raw: String): Map<String, String> = runCatching {
        val json = JSONObject(raw)
        buildMap {
            json.keys().forEach { key ->
                val value = json.optString(key).trim()
                if (key.isNotBlank() && value.isNotBlank()) put(key, value)
            }
        }
    }.getOrDefault(emptyMap())

    private fun readStringSetMapJson(raw: String): Map<String, Set<String>> = runCatching {
        val json = JSONObject(raw)
        buildMap {
            json.keys().forEach { manifestKey ->
                if (manifestKey.isBlank()) return@forEach
                val value = when (val rawValue = json.opt(manifestKey)) {
                    is JSONArray -> buildSet {
                        for (index in 0 until rawValue.length()) {
                            val signature = rawValue.optString(index).trim()
                            if (signature.isNotBlank()) add(signature)
                        }
                    }
                    else -> json.optString(manifestKey)
                        .trim()
                        .takeIf { it.isNotBlank() }
                        ?.let(::setOf)
                        .orEmpty()
                }
                if (value.isNotEmpty()) put(manifestKey, value)
            }
        }
    }.getOrDefault(emptyMap())

    private inline fun <K, V, R : Any> Map<K, V>.mapValuesNotNull(
        transform: (Map.Entry<K, V>) -> R?,
    ): Map<K, R> = buildMap {
        for (entry in this@mapValuesNotNull.entries) {
            transform(entry)?.let { value -> put(entry.key, value) }
        }
    }

    private fun modifiedAtFromItemSignature(key: String, signature: String): String? {
        val prefix = "$key:"
        if (!signature.startsWith(prefix)) return null
        val value = signature.removePrefix(prefix).trim()
        return value.takeIf { it.isNotBlank() && !isLikelySha256(it) }
    }

    private fun isLikelySha256(value: String): Boolean =
        value.length == 64 && value.all { it in '0'..'9' || it in 'a'..'f' || it in 'A'..'F' }

    /**
     * Trimmed modifiedAt, or an empty string when it is missing.
     */
    private fun jsonModifiedAt(json: JSONObject): String = json.optString("modifiedAt").trim()

    /**
     * Compares plain strings. A blank remote value is never newer, a blank saved value is always
     * beaten, and equal values are not newer. For example, "10" is not newer than "9" because '1'
     * sorts before '9'.
     */
    private fun isRemoteModifiedAtNewer(remoteModifiedAt: String, savedModifiedAt: String): Boolean {
        if (remoteModifiedAt.isBlank()) return false
        if (savedModifiedAt.isBlank()) return true
        return remoteModifiedAt.compareTo(savedModifiedAt) > 0
    }

    /**
     * Builds "table:title" from the raw fields, with a merge title, when present, taking the place
     * of title. Blank parts are dropped. For example, table "psaltirea" and title "Psalm 1" give
     * "psaltirea:Psalm 1", and a title alone gives just the title. If both are blank, the key is a
     * hash of the whole object's text.
     */
    private fun itemKeyForJsonObject(json: JSONObject): String {
        val table = jsonText(json, "table").orEmpty()
        val title = jsonText(json, "_mergeTitle")
            ?: jsonText(json, "mergeTitle")
            ?: jsonText(json, "previousTitle")
            ?: jsonText(json, "title").orEmpty()
        return listOf(table, title)
            .filter { it.isNotBlank() }
            .joinToString(":")
            .ifBlank { sha256(json.toString()) }
    }

    private fun signatureForJsonObject(json: JSONObject): String {
        // A blank modifiedAt is replaced by a hash of the object, so the value still differs
        // between objects. It is used only as the last sort tie-breaker.
        val modifiedAt = json.optString("modifiedAt").trim().ifBlank { sha256(json.toString()) }
        return "${itemKeyForJsonObject(json)}:$modifiedAt"
    }

    private fun urlFor(baseUrl: String, path: String): String {
        // For example, "base/" and "/updates" give "base/updates".
        return baseUrl.trimEnd('/') + path
    }

    /**
     * Lowercase hex of the UTF-8 bytes, always 64 characters.
     */
    private fun sha256(value: String): String = MessageDigest
        .getInstance("SHA-256")
        .digest(value.toByteArray())
        .joinToString(separator = "") { byte -> "%02x".format(byte) }

    /**
     * Preference keys for the saved database headers and the JSON fingerprint, file signatures and
     * item state.
     */
    companion object {
        private const val KEY_DATABASE_ETAG = "db_etag"
        private const val KEY_DATABASE_LAST_MODIFIED = "db_last_modified"
        private const val KEY_DATABASE_CONTENT_LENGTH = "db_content_length"
        private const val KEY_DATABASE_CONTENT_VERSION = "db_content_version"
        private const val KEY_JSON_FINGERPRINT = "json_fingerprint"
        private const val KEY_JSON_FILE_SIGNATURES = "json_file_signatures"
        private const val KEY_JSON_ITEM_MODIFIED_AT = "json_item_modified_at"
        private const val KEY_JSON_ITEM_SIGNATURES = "json_item_signatures"
    }
}
