/*
 * A TextView that lays out one verse as a single spannable string. setVerse puts an optional
 * smaller, coloured number first, then the text, either plain or built piece by piece from
 * VerseInlineContent, and then enlarges and colours the first letter of a first paragraph before
 * setting colour, size, spacing and typeface. Links are ClickableSpans that call the listener
 * given to setOnLinkClickListener. onTouchEvent finds those spans itself instead of using a
 * movement method, so only touches that land on a link are consumed. Inter-word justification is
 * turned on only from API 26.
 */
package ro.priretro.pravila.ui

import android.content.Context
import android.graphics.Typeface
import android.os.Build
import android.text.Layout
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextPaint
import android.text.style.BackgroundColorSpan
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan
import android.util.TypedValue
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.compose.ui.text.font.FontStyle

private const val LinkColor = 0xFF5B9BD5.toInt()
private const val MarkColor = 0xFFC0392B.toInt()
private const val SearchMatchColor = 0x66F5C518

/**
 * One verse: its number, the text justified between the margins, a first paragraph's enlarged
 * first letter, links (reported to the listener when tapped), marked words and search matches.
 */
internal class JustifiedVerseView(context: Context) : TextView(context) {
    /**
     * The spans read this field when clicked rather than when built, so a listener set after
     * setVerse still receives the taps; until then a tap does nothing.
     */
    private var onLinkClick: (PsalmLink) -> Unit = {}

    init {
        if (Build.VERSION.SDK_INT >= 26) {
            justificationMode = Layout.JUSTIFICATION_MODE_INTER_WORD
        }
    }

    /** Only a touch on a link is taken; any other goes on to the reader (taps, swipes). */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Without a layout there is nothing to hit-test, so the touch goes on to the parent.
        val layout = layout ?: return false
        // Touch coordinates are turned into layout coordinates by removing the padding and adding
        // the scroll, then into a line and a character offset on that line.
        val line = layout.getLineForVertical((event.y - totalPaddingTop + scrollY).toInt())
        val offset = layout.getOffsetForHorizontal(line, event.x - totalPaddingLeft + scrollX)
        // getSpans with the same start and end returns the spans covering that one offset; with no
        // link there, false lets the parent handle taps and swipes.
        val link = (text as? Spanned)?.getSpans(offset, offset, ClickableSpan::class.java)?.firstOrNull() ?: return false
        // true is returned for the down and move events too, so the view keeps receiving the
        // gesture and can fire the click on the up.
        if (event.action == MotionEvent.ACTION_UP) link.onClick(this)
        return true
    }

    fun setOnLinkClickListener(listener: (PsalmLink) -> Unit) {
        onLinkClick = listener
    }

    fun setVerse(
        number: String?,
        text: String,
        inlineContent: List<VerseInlineContent>,
        isFirstParagraph: Boolean,
        textColor: Int,
        numberColor: Int,
        textSizePx: Float,
        fontStyle: FontStyle,
        lineHeightMultiplier: Float,
        firstLetterScale: Float,
    ) {
        val verse = SpannableStringBuilder()
        if (!number.isNullOrBlank()) {
            verse.append(number, ForegroundColorSpan(numberColor), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            // At this point the builder holds only the number, so the 0.7 size covers the number
            // but not the space appended next.
            verse.setSpan(RelativeSizeSpan(0.7f), 0, verse.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            verse.append(' ')
        }
        // textStart marks where the verse text begins, so the first-letter search below skips the
        // number and its space.
        val textStart = verse.length
        // When inline pieces are given they alone form the text, and the plain text parameter is
        // not used.
        if (inlineContent.isEmpty()) {
            verse.append(text)
        } else {
            inlineContent.forEach { piece -> appendPiece(verse, piece) }
        }
        // The first letter after textStart skips leading quotes, digits and spaces; for example,
        // number "3" gives textStart 2, and text "„Doamne" puts the letter at index 3.
        val firstLetter = (textStart until verse.length).firstOrNull { verse[it].isLetter() }
        if (isFirstParagraph && firstLetter != null) {
            verse.setSpan(RelativeSizeSpan(firstLetterScale), firstLetter, firstLetter + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            verse.setSpan(ForegroundColorSpan(numberColor), firstLetter, firstLetter + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        setTextColor(textColor)
        setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizePx)
        setLineSpacing(0f, lineHeightMultiplier)
        // A null family with a style picks the default typeface in that style.
        setTypeface(null, if (fontStyle == FontStyle.Italic) Typeface.ITALIC else Typeface.NORMAL)
        setText(verse, BufferType.SPANNABLE)
    }

    private fun appendPiece(verse: SpannableStringBuilder, piece: VerseInlineContent) {
        // start is taken before anything is appended, so the search background covers exactly this
        // piece, whether it goes in as plain text or as a link.
        val start = verse.length
        when (piece) {
            is VerseInlineContent.Text -> verse.append(piece.value)
            is VerseInlineContent.Marked -> verse.append(piece.value, ForegroundColorSpan(MarkColor), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            is VerseInlineContent.Link -> appendLink(verse, piece.psalmLink.label, piece.psalmLink, isBlueLink = false)
            is VerseInlineContent.BlueLink -> appendLink(verse, piece.psalmLink.label, piece.psalmLink, isBlueLink = true)
            is VerseInlineContent.LinkText -> appendLink(verse, piece.value, piece.psalmLink, piece.isBlueLink)
            is VerseInlineContent.SearchMatch -> {
                // A search match that is also a link keeps its clickable link styling and gets the
                // match background over it.
                piece.psalmLink?.let { appendLink(verse, piece.value, it, piece.isBlueLink) } ?: verse.append(piece.value)
                verse.setSpan(BackgroundColorSpan(SearchMatchColor), start, verse.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
        }
    }

    /**
     * Both kinds of link are drawn in LinkColor; plain links are underlined, and blue links are
     * shown bold instead of underlined.
     */
    private fun appendLink(verse: SpannableStringBuilder, label: String, link: PsalmLink, isBlueLink: Boolean) {
        val start = verse.length
        verse.append(label)
        verse.setSpan(
            object : ClickableSpan() {
                // Each span keeps its own PsalmLink, and a tap passes exactly that link to the
                // current listener.
                override fun onClick(widget: View) = onLinkClick(link)

                override fun updateDrawState(paint: TextPaint) {
                    paint.color = LinkColor
                    paint.isUnderlineText = !isBlueLink
                }
            },
            start,
            verse.length,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE,
        )
        if (isBlueLink) verse.setSpan(StyleSpan(Typeface.BOLD), start, verse.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }
}
