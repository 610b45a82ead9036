package ro.priretro.pravila.data

internal data class JsonManifestFile(
    val filename: String,
    val sha256: String,
    val modifiedAt: String,
    val size: Long
) {
    // Falls back to modifiedAt when no hash is known.
    val signature: String
        get() = "$filename:${sha256.ifBlank { modifiedAt }}"

    /**
     * Example: "a.json", hash "ab", modifiedAt "t" gives "a.json:ab:t", while signature gives
     * "a.json:ab".
     */
    val legacySignature: String
        get() = "$filename:$sha256:$modifiedAt"
}
