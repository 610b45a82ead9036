/*
 * Tests search and links: a query lists the matching items, highlights the current match in the
 * verse views, and moves through matches with wrap-around. Matching ignores case and diacritics,
 * an empty result shows a message, and clearing restores the list. It also checks that tapping a
 * numbered link opens its psalm with a working back button, and how the item markup becomes
 * narration text.
 */
package ro.priretro.pravila

import android.text.Spanned
import android.text.style.BackgroundColorSpan
import android.text.style.ClickableSpan
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import ro.priretro.pravila.ui.htmlToNarrationText

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SearchTest {
    /**
     * Returns the text under every BackgroundColorSpan in the visible verse views, that is, the
     * highlighted matches on screen.
     */
    private fun Screen.highlighted(): List<String> = verseViews().flatMap { view ->
        val text = view.text as Spanned
        text.getSpans(0, text.length, BackgroundColorSpan::class.java).map { text.substring(text.getSpanStart(it), text.getSpanEnd(it)) }
    }

    @Test
    fun searchListsHighlightsMovesAndClears() {
        val screen = Screen()
        screen.closeGuide()
        screen.type("domnului")
        // "1 / 2" is the current match over the total. The lowercase query still finds "Domnului".
        assertTrue(screen.shows("1 / 2"))
        assertTrue(screen.shows("Psalmul 1") && screen.shows("Psalmul 2"))
        assertFalse(screen.shows("Psalmul 3"))
        // Both matching items are listed, but only the verse on screen carries a highlight, so
        // exactly one highlighted word is seen.
        assertEquals(listOf("Domnului"), screen.highlighted())
        assertTrue(screen.showsVerse("legea Domnului"))
        screen.click("Următor")
        assertTrue(screen.shows("2 / 2") && screen.showsVerse("Slujiți Domnului"))
        // Going past the last match wraps to the first, and going back from the first wraps to the
        // last.
        screen.click("Următor")
        assertTrue(screen.shows("1 / 2") && screen.showsVerse("legea Domnului"))
        screen.click("Anterior")
        assertTrue(screen.shows("2 / 2"))

        // A query without diacritics still matches, and the highlight covers the original letters
        // with their diacritics.
        screen.type("intaratat")
        assertEquals(listOf("întărâtat"), screen.highlighted())
        screen.type("DOAMNE")
        assertTrue(screen.shows("1 / 1") && screen.showsVerse("cât s-au înmulțit"))
        screen.type("nicăieri")
        assertTrue(screen.shows("Niciun rezultat în psaltirea pentru „nicăieri”."))
        screen.click("Șterge")
        assertTrue(screen.shows("Psalmul 2") && screen.shows("Psalmul 3"))
        assertTrue(screen.highlighted().isEmpty())
    }

    @Test
    fun aNumberedLinkOpensItsPsalmAndBackReturns() {
        val screen = Screen()
        screen.closeGuide()
        screen.click("Psalmul 1")
        val verse = screen.verseViews().first { "vezi psalmul" in it.text }
        val text = verse.text as Spanned
        // single() fails if the verse has no link or more than one.
        val link = text.getSpans(0, text.length, ClickableSpan::class.java).single()
        val offset = text.getSpanStart(link)
        val location = IntArray(2).also(verse::getLocationInWindow)
        // The target is the link's first character: the window position plus padding plus the
        // glyph's horizontal offset, then 2 px right of it and 4 px above the baseline so the tap
        // lands inside the glyph.
        val x = location[0] + verse.totalPaddingLeft + verse.layout.getPrimaryHorizontal(offset) + 2
        val y = location[1] + verse.totalPaddingTop + verse.layout.getLineBaseline(verse.layout.getLineForOffset(offset)) - 4
        val window = screen.activity.window.decorView
        screen.tap(x / window.width, y.toFloat() / window.height)
        screen.settle()
        assertTrue(screen.showsVerse("s-au întărâtat neamurile"))
        screen.click("Înapoi")
        assertTrue(screen.showsVerse("Fericit bărbatul"))
        // After going back there is no earlier link to return to, so the back button is gone.
        assertFalse(screen.shows("Înapoi"))
    }

    @Test
    fun markupIsParsedIntoTitleSubtitleAndVerses() {
        val html = "<ornament>*</ornament><title>T</title><subtitle>S</subtitle><img/>\n" +
            "<fp><num>1</num>Întâi <a>50</a> și <m>marcat</m></fp><br/>\nrând liber\n<sml>mic</sml>"
        // The ornament and img tags add nothing, and num is dropped. The title, subtitle and
        // paragraph each become a line, while a and m keep their text. A br followed by a newline
        // yields a single break.
        assertEquals("T\nS\nÎntâi 50 și marcat\nrând liber\nmic", htmlToNarrationText(html))
        // Tags not handled specially are removed and their text is kept.
        assertEquals("doar text", htmlToNarrationText("<b>doar</b> text"))
    }
}
