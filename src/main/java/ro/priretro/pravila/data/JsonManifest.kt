/*
 * Holds a parsed manifest and renders two JSON strings from it: one mapping each filename to its
 * file signature, the other mapping each item key to its latest non-blank modifiedAt.
 */
package ro.priretro.pravila.data

import org.json.JSONObject

internal data class JsonManifest(
    val count: Int,
    val fingerprint: String,
    val legacyFingerprint: String,
    val files: List<JsonManifestFile>,
    val items: List<JsonManifestItem>
) {
    /**
     * If two files share a filename, the later one's signature wins because put overwrites.
     */
    val fileSignaturesJson: String
        get() = JSONObject().apply {
            files.forEach { file ->
                put(file.filename, file.signature)
            }
        }.toString()

    // Latest non-blank modifiedAt per item key.
    val itemModifiedAtJson: String
        get() = JSONObject().apply {
            // Strings compare lexically, so the max is latest only for sortable timestamps; keys
            // whose timestamps are all blank are left out.
            items.groupBy { it.key }.forEach { (key, entries) ->
                val modifiedAt = entries
                    .map { it.modifiedAt }
                    .filter { it.isNotBlank() }
                    .maxOrNull()
                    .orEmpty()
                if (modifiedAt.isNotBlank()) {
                    put(key, modifiedAt)
                }
            }
        }.toString()
}
