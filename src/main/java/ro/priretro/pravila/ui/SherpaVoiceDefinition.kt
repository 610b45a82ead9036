/*
 * Describes one voice: labels, model file and local folder, plus a nullable asset directory and
 * download fields, the last two defaulting to null.
 */
package ro.priretro.pravila.ui

internal data class SherpaVoiceDefinition(
    val name: String,
    val label: String,
    val details: String,
    val modelFileName: String,
    val localDirName: String,
    val assetDir: String?,
    val downloadUrl: String?,
    val configDownloadUrl: String? = null,
    val expectedDownloadSizeLabel: String? = null
)
