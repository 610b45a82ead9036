package ro.priretro.pravila.ui

/**
 * A link in a verse: psalmNumber is the id of the item it opens, queryLabel a text to search for.
 */
data class PsalmLink(
    val label: String,
    val psalmNumber: Int? = null,
    val queryLabel: String? = null,
)
