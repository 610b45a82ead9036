/*
 * Pins the text rules of toNarratorChunks and DownloadProgressReporter to exact expected output.
 * Any change to spelling out, repetition, chunk size or progress values shows up as a failing
 * string or number.
 */
package ro.priretro.pravila.ui

import org.junit.Assert.assertEquals
import org.junit.Test

class NarratorRulesTest {
    @Test
    fun repeatMarkersRepeatTheirParagraph() {
        // A marker at a line's end or on its own line repeats the paragraph before it. Each copy
        // ends with a period, and the second line's trailing comma is dropped.
        assertEquals(
            listOf("Doamne, miluiește. Doamne, miluiește. Doamne, miluiește. Sfinte Dumnezeule. Sfinte Dumnezeule."),
            "Doamne, miluiește [3x]\nSfinte Dumnezeule,\n[ 2 x ]".toNarratorChunks(),
        )
    }

    @Test
    fun abbreviationsAndDoxologyShortcutsAreSpelledOut() {
        // Sf. and Sfânt. become full words, the colon goes, and lines join as sentences. Slavă?
        // expands to the one-sentence doxology, and Slava? Acum? to the two-sentence one.
        assertEquals(
            listOf(
                "Rugăciunea A Sfântului Nicolae, Sfântul Ioan și Sfântul Duh. Slavă Ție, Dumnezeul nostru. " +
                    "Slavă Tatălui și Fiului și Sfântului Duh, și acum și pururea și în vecii vecilor! Amin! " +
                    "Slavă Tatălui și Fiului și Sfântului Duh! Și acum și pururea și în vecii vecilor! Amin!",
            ),
            "Rugăciunea Sf. Nicolae, Sf. Ioan și Sfânt. Duh:\nSlavă Ție, Dumnezeul nostru\nSlavă?\nSlava? Acum?".toNarratorChunks(),
        )
    }

    @Test
    fun longTextIsCutIntoChunksOfAtMost350WithoutCuttingAShortSentence() {
        // Five sentences of 58 characters fill 294 of 350; the sixth does not fit in the 55 left
        // and starts the next chunk whole.
        val sentence = "Lăudați pe Domnul din ceruri, lăudați-L întru cele înalte."
        val chunks = List(20) { sentence }.joinToString(" ").toNarratorChunks()
        // Each chunk holds five sentences: 5 × 58 plus 4 joining spaces is 294.
        assertEquals(listOf(294, 294, 294, 294), chunks.map { it.length })
        // Joining the chunks with one space gives back the input, so cutting neither loses nor
        // adds text.
        assertEquals(List(20) { sentence }.joinToString(" "), chunks.joinToString(" "))
    }

    @Test
    fun downloadProgressStartsAtZeroStopsAt99AndNeedsAKnownSize() {
        val reported = mutableListOf<Int>()
        DownloadProgressReporter(1024) { reported += it }.run { listOf(0L, 300L, 1024L, 2048L).forEach(::report) }
        DownloadProgressReporter(null) { reported += it }.report(512)
        // Of 0, 300, 1024 and 2048 bytes, only 0 and 99 are reported, so progress never shows 100
        // and an over-full count adds no second 99. A null size reports nothing.
        assertEquals(listOf(0, 99), reported)
    }
}
