/*
 * Models the pieces a verse line's inline content is split into: plain or marked text, psalm links
 * with or without their own text, and search matches. Because the interface is sealed, a `when`
 * over these variants can be exhaustive.
 */
package ro.priretro.pravila.ui

internal sealed interface VerseInlineContent {
    data class Text(val value: String) : VerseInlineContent
    data class BlueLink(val psalmLink: PsalmLink) : VerseInlineContent
    data class Marked(val value: String) : VerseInlineContent
    data class LinkText(
        val value: String,
        val psalmLink: PsalmLink,
        val isBlueLink: Boolean = false
    ) : VerseInlineContent
    data class Link(val psalmLink: PsalmLink) : VerseInlineContent
    data class SearchMatch(
        val value: String,
        val psalmLink: PsalmLink? = null,
        val isBlueLink: Boolean = false
    ) : VerseInlineContent
}
