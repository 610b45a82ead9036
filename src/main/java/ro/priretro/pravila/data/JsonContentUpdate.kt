/*
 * One parsed entry from the JSON bundle, holding its target table, HTML, image and merge hints for
 * AppDatabase.
 */
package ro.priretro.pravila.data

internal data class JsonContentUpdate(
    val table: ContentTable,
    val title: String,
    val group: String,
    val html: String,
    val showHeader: Boolean,
    val img: ByteArray? = null,
    val mergeTitle: String? = null,
    val mergeTable: ContentTable? = null,
    val itemKey: String = "",
    val modifiedAt: String = ""
)
