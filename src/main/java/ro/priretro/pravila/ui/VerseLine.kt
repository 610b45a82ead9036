package ro.priretro.pravila.ui

/**
 * A single row of verse text. [number] and [psalmLink] may be null.
 */
internal data class VerseLine(
    val number: String?,
    val text: String,
    val style: VerseLineStyle = VerseLineStyle.Normal,
    val psalmLink: PsalmLink? = null,
    val inlineContent: List<VerseInlineContent> = emptyList(),
    val compactSpacing: Boolean = false,
)
