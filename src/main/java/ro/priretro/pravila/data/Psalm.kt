/*
 * Represents a psalm with its HTML content, optional image bytes and display flags.
 */
package ro.priretro.pravila.data

data class Psalm(
    val id: Int, 
    val title: String, 
    val group: String, 
    val html: String, 
    val img: ByteArray? = null,
    val isFavorite: Boolean = false,
    val showHeader: Boolean = false
)
