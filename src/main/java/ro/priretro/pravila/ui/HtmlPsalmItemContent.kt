/*
 * Draws one verse line of a lazy list at a given index. Image lines show the shared item image
 * only when renderImages is set, and other lines show styled text with a link callback. A spacer
 * may follow either kind of line.
 */
package ro.priretro.pravila.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.unit.TextUnit

internal class HtmlPsalmItemContent(
    private val items: List<VerseLine>,
    private val renderImages: Boolean,
    private val itemImage: ImageBitmap?,
    private val foreground: Color,
    private val baseSize: TextUnit,
    private val fontScale: Float,
    private val onPsalmLinkClick: (PsalmLink) -> Unit,
    private val parsed: ParsedPsalm,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val line = items[index]
        // Image lines with renderImages false draw nothing but can still get the image-sized
        // spacer below.
        if (line.style == VerseLineStyle.Image) {
            if (renderImages) {
                PsalmInlineImage(itemImage)
            }
        } else {
            VerseLineContent(
                line = line,
                foreground = foreground,
                baseSize = baseSize,
                fontScale = fontScale,
                onPsalmLinkClick = onPsalmLinkClick,
            )
        }
        // Whether a spacer follows depends on parsed.verses having an entry after index, not on
        // items, and compact lines never get one; e.g. index 4 with five verses gets no spacer.
        if (parsed.verses.getOrNull(index + 1) != null && !line.compactSpacing) {
            Spacer(
                Modifier.height(
                    if (line.style == VerseLineStyle.Image) {
                        PsalmStyles.itemImageBottomSpacing
                    } else {
                        PsalmStyles.verseSpacing
                    },
                ),
            )
        }
    }
}
