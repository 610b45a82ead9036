/*
 * Turns one psalm's custom-tagged HTML into a ParsedPsalm and draws it as a scrollable, selectable
 * Compose column. The column holds a header ornament, the optional title and subtitle, one item
 * per verse line and a footer ornament. parsePsalmHtml and its helpers extract metadata tags,
 * split the body into styled VerseLine entries and build inline runs for links and marked text.
 * When a search query is given, withSearchHighlights re-splits those runs into SearchMatch pieces,
 * and the view can scroll to the first matching verse. An optional image blob is decoded off the
 * main thread, downsampled to the content width and image height, and shared through
 * PsalmImageCache, which warmPsalmImageCache can fill ahead of display. htmlToNarrationText reuses
 * the same parser to produce plain text, one line per entry.
 */
package ro.priretro.pravila.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.text.Html
import androidx.compose.foundation.Image
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ro.priretro.pravila.R

/**
 * Fills PsalmImageCache before the view is shown, so rememberPsalmBitmap can start from the cached
 * bitmap instead of waiting for a decode. It uses the same key and the same decode as the view, so
 * the view finds the entry only when called with the same blob and pixel sizes.
 */
suspend fun warmPsalmImageCache(
    imageBlob: ByteArray?,
    targetWidthPx: Int,
    targetHeightPx: Int,
) {
    // A null key ends the warm-up with nothing cached.
    val key = PsalmImageCache.keyFor(imageBlob, targetWidthPx, targetHeightPx) ?: return
    // An entry that is already cached is not decoded again.
    if (PsalmImageCache.get(key) != null) return
    // A null blob, or bytes that decode to no bitmap, leave the cache unchanged.
    val bitmap = imageBlob?.let { bytes -> decodePsalmBitmap(bytes, targetWidthPx, targetHeightPx) }
        ?: return
    PsalmImageCache.put(key, bitmap)
}

/**
 * Gives the bitmap for the psalm's image as Compose state. The first frame already shows a cached
 * bitmap, and a decode runs only when the cache has none.
 */
@Composable
private fun rememberPsalmBitmap(
    imageBlob: ByteArray?,
    hasImageTag: Boolean,
    targetWidthPx: Int,
    targetHeightPx: Int,
): State<Bitmap?> {
    // The key is recomputed only when the blob or the target size changes, so recomposition does
    // not rebuild it.
    val cacheKey = remember(imageBlob, targetWidthPx, targetHeightPx) {
        PsalmImageCache.keyFor(imageBlob, targetWidthPx, targetHeightPx)
    }
    // The cached bitmap is read synchronously and becomes the initial state value, so a warmed
    // image appears without an empty first frame.
    val cachedBitmap = cacheKey?.let(PsalmImageCache::get)
    // The producer restarts when the cache key or the image-tag flag changes, and a restart
    // replaces the state value.
    return produceState(
        initialValue = cachedBitmap,
        key1 = cacheKey,
        key2 = hasImageTag,
    ) {
        // There is no bitmap when the HTML has no img tag, rendering is off (the caller folds that
        // into hasImageTag), there is no key, or the blob is absent or empty.
        value = if (!hasImageTag || cacheKey == null || imageBlob == null || imageBlob.isEmpty()) {
            null
        } else {
            // The cache is checked again before decoding, because another caller may have filled
            // it since the initial read. A failed decode leaves the state null and caches nothing.
            PsalmImageCache.get(cacheKey) ?: decodePsalmBitmap(imageBlob, targetWidthPx, targetHeightPx)
                ?.also { decoded -> PsalmImageCache.put(cacheKey, decoded) }
        }
    }
}

/**
 * Decodes in two passes on Dispatchers.Default: a bounds-only pass reads the image size, and a
 * second pass decodes at a power-of-two reduction fitted to the target. This keeps large images
 * from being decoded at full size.
 */
private suspend fun decodePsalmBitmap(
    imageBlob: ByteArray,
    targetWidthPx: Int,
    targetHeightPx: Int,
): Bitmap? = withContext(Dispatchers.Default) {
    val bounds = BitmapFactory.Options().apply {
        inJustDecodeBounds = true
    }
    // With inJustDecodeBounds set, this call fills outWidth and outHeight without allocating
    // pixels.
    BitmapFactory.decodeByteArray(imageBlob, 0, imageBlob.size, bounds)
    // Bytes that BitmapFactory cannot read as an image report non-positive dimensions, so the
    // function returns null before the real decode.
    if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return@withContext null

    val options = BitmapFactory.Options().apply {
        inSampleSize = calculateBitmapSampleSize(
            sourceWidth = bounds.outWidth,
            sourceHeight = bounds.outHeight,
            targetWidth = targetWidthPx,
            targetHeight = targetHeightPx,
        )
        inPreferredConfig = Bitmap.Config.ARGB_8888
    }
    // The result is nullable, because BitmapFactory returns null when it cannot decode the data.
    BitmapFactory.decodeByteArray(imageBlob, 0, imageBlob.size, options)
}

/**
 * Picks the largest power-of-two sample size that still leaves both halved dimensions at least as
 * large as the target. The decoded image therefore stays at or above the target size in both
 * directions.
 */
private fun calculateBitmapSampleSize(
    sourceWidth: Int,
    sourceHeight: Int,
    targetWidth: Int,
    targetHeight: Int,
): Int {
    // An image that already fits inside the target in both directions is decoded at full
    // resolution.
    if (sourceHeight <= targetHeight && sourceWidth <= targetWidth) {
        return 1
    }

    val halfHeight = sourceHeight / 2
    val halfWidth = sourceWidth / 2
    var sampleSize = 1

    // Example: a 4000x3000 source and a 1000x600 target give halves of 2000x1500. Size 1 passes,
    // so it becomes 2. Size 2 gives 1000 and 750, which pass, so it becomes 4. Size 4 gives 500,
    // which is below 1000, so the loop stops. The decode then comes out at 1000x750.
    while (halfHeight / sampleSize >= targetHeight && halfWidth / sampleSize >= targetWidth) {
        sampleSize *= 2
    }

    return sampleSize.coerceAtLeast(1)
}

/**
 * Renders one psalm. The LazyColumn item order is header ornament, title, subtitle, verses, footer
 * ornament, and the search-scroll index arithmetic below depends on that order. Taps and double
 * taps are passed to the caller, and link taps inside verses go to onPsalmLinkClick.
 */
@Composable
fun HtmlPsalmView(
    html: String,
    imageBlob: ByteArray? = null,
    themeMode: ReaderThemeMode,
    fontScale: Float,
    renderImages: Boolean = true,
    modifier: Modifier = Modifier,
    topContentInset: Dp = 0.dp,
    bottomContentInset: Dp = 0.dp,
    scrollState: ScrollState = rememberScrollState(),
    searchQuery: String = "",
    autoScrollToSearchMatch: Boolean = false,
    onDoubleTap: () -> Unit = {},
    onTap: () -> Unit = {},
    onPsalmLinkClick: (PsalmLink) -> Unit = {},
) {
    // Parsing and highlighting run again only when the HTML or the query changes, not on scroll or
    // theme recomposition.
    val psalm = remember(html, searchQuery) {
        withSearchHighlights(parsePsalmHtml(html), searchQuery)
    }
    val density = LocalDensity.current
    val configuration = LocalConfiguration.current
    // The decode width is the screen width in dp minus both horizontal paddings, converted to
    // pixels and kept at least 1.
    val contentWidthPx = remember(configuration.screenWidthDp, density) {
        val availableWidth = configuration.screenWidthDp.dp - (PsalmStyles.contentHorizontalPadding * 2)
        with(density) {
            availableWidth.roundToPx().coerceAtLeast(1)
        }
    }
    val imageMaxHeightPx = remember(density) {
        with(density) {
            PsalmStyles.itemImageMaxHeight.roundToPx().coerceAtLeast(1)
        }
    }
    // The image is only requested when images are rendered and the HTML contains an img tag, so an
    // unused blob is never decoded.
    val bitmapState = rememberPsalmBitmap(
        imageBlob = imageBlob,
        hasImageTag = renderImages && psalm.hasImageTag,
        targetWidthPx = contentWidthPx,
        targetHeightPx = imageMaxHeightPx,
    )
    // The Android bitmap is wrapped once per bitmap instance rather than on every recomposition.
    val imageBitmap = remember(bitmapState.value) { bitmapState.value?.asImageBitmap() }
    // Index of the first verse that holds any SearchMatch run, or -1 when no verse matches.
    val searchMatchIndex = remember(psalm) {
        psalm.verses.indexOfFirst { verse ->
            verse.inlineContent.any { it is VerseInlineContent.SearchMatch }
        }
    }
    val listState: LazyListState = rememberLazyListState()
    val hasTitle = !psalm.title.isNullOrBlank()
    val hasSubtitle = !psalm.subtitle.isNullOrBlank()
    val titleOffset = if (hasTitle) 1 else 0
    val subtitleOffset = if (hasSubtitle) 1 else 0
    // The header ornament and the optional title and subtitle items come before the verses.
    val searchMatchItemIndex = if (searchMatchIndex >= 0) {
        // Example: with a title and a subtitle present and the first match in verse 3, the list
        // item index is 1 + 1 + 1 + 3 = 6.
        1 + titleOffset + subtitleOffset + searchMatchIndex
    } else {
        -1
    }
    // The key stays null unless auto-scroll is requested for a non-blank query that has a match.
    // Including the HTML hash, the query and the index makes the scroll run again only when one of
    // them changes.
    val autoScrollKey = remember(html, searchQuery, autoScrollToSearchMatch, searchMatchItemIndex) {
        if (autoScrollToSearchMatch && searchQuery.isNotBlank() && searchMatchItemIndex >= 0) {
            "${html.hashCode()}:$searchQuery:$searchMatchItemIndex"
        } else {
            null
        }
    }
    // The offset is negative, so the matched item stops this far below the top edge instead of
    // under the top inset.
    val topOffsetPx = with(density) {
        -(topContentInset + 24.dp).roundToPx()
    }

    // A key change cancels any scroll that is still running and starts a new one. A null key
    // performs no scroll.
    LaunchedEffect(autoScrollKey) {
        if (autoScrollKey == null) return@LaunchedEffect
        listState.animateScrollToItem(
            index = searchMatchItemIndex.coerceAtLeast(0),
            scrollOffset = topOffsetPx,
        )
    }
    // Only the Implicit theme uses a translucent background, built from the secondary container
    // color at 36% alpha.
    val backgroundColor: Color = when (themeMode) {
        ReaderThemeMode.Noapte -> MaterialTheme.colorScheme.background
        ReaderThemeMode.Implicit -> MaterialTheme.colorScheme.secondaryContainer.copy(alpha = .36f)
        ReaderThemeMode.Zi -> Color.White
    }
    val onBackgroundColor: Color = when (themeMode) {
        ReaderThemeMode.Noapte,
        ReaderThemeMode.Implicit -> MaterialTheme.colorScheme.onBackground
        ReaderThemeMode.Zi -> MaterialTheme.colorScheme.onSurface
    }
    // Verse text scales linearly with the user's font scale. For example, a scale of 1.2 gives
    // body text 20% larger.
    val verseBaseSize: TextUnit = PsalmStyles.bodyFontSize * fontScale
    // When the host reserves a top inset, such as a bar drawn over the content, the padding is
    // that inset plus 24dp. Otherwise it is the normal vertical padding.
    val topPadding: Dp = if (topContentInset > 0.dp) {
        24.dp + topContentInset
    } else {
        PsalmStyles.contentVerticalPadding
    }

    // Selection wraps the whole list, so text can be selected across the Compose items.
    SelectionContainer {
        LazyColumn(
            modifier = modifier
                .fillMaxSize()
                .background(backgroundColor)
                .pointerInput(onDoubleTap, onTap) {
                    // The pointerInput block restarts when either callback changes, so the
                    // detector always calls the latest lambdas.
                    detectTapGestures(
                        onDoubleTap = { onDoubleTap() },
                        onTap = { onTap() },
                    )
                },
            state = listState,
            contentPadding = PaddingValues(
                start = PsalmStyles.contentHorizontalPadding,
                top = topPadding,
                end = PsalmStyles.contentHorizontalPadding,
                bottom = PsalmStyles.contentVerticalPadding + bottomContentInset + PsalmStyles.bottomSpacing,
            ),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The header ornament item is always emitted and so always sits at index 0. It becomes
            // a spacer when the psalm has no ornament.
            item(key = "header-ornament") {
                PsalmHeaderOrnament(
                    ornament = psalm.ornament,
                    themeMode = themeMode,
                )
            }
            // Title and subtitle items exist only when their text is non-blank, which matches
            // titleOffset and subtitleOffset above.
            if (hasTitle) {
                item(key = "title") {
                    Text(
                        text = psalm.title ?: "",
                        modifier = Modifier.fillMaxWidth(),
                        color = PsalmStyles.titleColor,
                        fontSize = PsalmStyles.titleFontSize * fontScale,
                        fontWeight = FontWeight.Bold,
                        letterSpacing = PsalmStyles.titleLetterSpacing,
                        textAlign = TextAlign.Center,
                    )
                    Spacer(modifier = Modifier.height(PsalmStyles.titleBottomSpacing))
                }
            }
            if (hasSubtitle) {
                item(key = "subtitle") {
                    SubtitleText(
                        text = psalm.subtitle ?: "",
                        fontScale = fontScale,
                    )
                    Spacer(modifier = Modifier.height(PsalmStyles.subtitleBottomSpacing))
                }
            }
            // Keys combine the position with the text hash, so two verses with identical text
            // still get distinct keys.
            itemsIndexed(
                items = psalm.verses,
                key = { index, verse -> "verse-$index-${verse.text.hashCode()}" },
            ) { index, verse ->
                val previousVerse = psalm.verses.getOrNull(index - 1)
                // A verse gets no extra top space when it or the previous line is compact or an
                // image. Two consecutive Normal lines also get none. Every other pairing gets
                // 12dp. For example, a Normal verse after a Subtitle line is pushed down by 12dp,
                // and so is a first verse, because it has no previous line.
                val spacingModifier = if (
                    verse.compactSpacing ||
                    previousVerse?.compactSpacing == true ||
                    verse.style == VerseLineStyle.Image ||
                    previousVerse?.style == VerseLineStyle.Image
                ) {
                    Modifier
                } else if (previousVerse?.style == VerseLineStyle.Normal && verse.style == VerseLineStyle.Normal) {
                    Modifier
                } else {
                    Modifier.padding(top = 12.dp)
                }
                val verseModifier = Modifier.fillMaxWidth().then(spacingModifier)
                // Image lines draw the shared decoded bitmap, so every img line in a psalm shows
                // the same picture. Nothing is drawn when images are disabled or the bitmap is not
                // ready.
                if (verse.style == VerseLineStyle.Image) {
                    if (renderImages) {
                        PsalmInlineImage(imageBitmap)
                    }
                } else {
                    VerseLineContent(
                        line = verse,
                        foreground = onBackgroundColor,
                        baseSize = verseBaseSize,
                        fontScale = fontScale,
                        modifier = verseModifier,
                        onPsalmLinkClick = onPsalmLinkClick,
                    )
                }
            }
            // The footer ornament uses its own drawable but the same ornament string, so it
            // appears exactly when the header ornament does.
            item(key = "footer-ornament") {
                PsalmFooterOrnament(
                    ornament = psalm.ornament,
                    themeMode = themeMode,
                )
            }
        }
    }
}

/**
 * Draws the image at full width with a fixed height, fitted inside that box. A null bitmap, for
 * example while decoding, produces no layout at all.
 */
@Composable
internal fun PsalmInlineImage(itemImage: ImageBitmap?) {
    if (itemImage == null) return
    Image(
        bitmap = itemImage,
        contentDescription = null,
        modifier = Modifier
            .fillMaxWidth()
            .height(PsalmStyles.itemImageMaxHeight),
        contentScale = ContentScale.Fit,
    )
}

/**
 * Maps each line style to a text composable. Normal, FirstParagraph and LeftSlava lines go through
 * the justified Android view, which draws the verse number and clickable inline links. The other
 * text styles use plain Compose Text, and Image lines emit nothing here.
 */
@Composable
internal fun VerseLineContent(
    line: VerseLine,
    foreground: Color,
    baseSize: TextUnit,
    fontScale: Float,
    modifier: Modifier = Modifier,
    onPsalmLinkClick: (PsalmLink) -> Unit,
) {
    when (line.style) {
        VerseLineStyle.Small -> SmallVerseText(line.text, baseSize, modifier)
        VerseLineStyle.Subtitle -> SubtitleText(line.text, fontScale, modifier)
        VerseLineStyle.Slava -> SlavaText(line.text, foreground, fontScale, modifier)
        VerseLineStyle.LeftSlava -> FastJustifiedVerseText(
            line = line,
            foreground = foreground,
            baseSize = baseSize,
            firstParagraph = false,
            modifier = modifier,
            fontStyle = FontStyle.Italic,
            onPsalmLinkClick = onPsalmLinkClick,
        )
        VerseLineStyle.Image -> Unit
        VerseLineStyle.FirstParagraph -> FastJustifiedVerseText(
            line = line,
            foreground = foreground,
            baseSize = baseSize,
            firstParagraph = true,
            modifier = modifier,
            onPsalmLinkClick = onPsalmLinkClick,
        )
        VerseLineStyle.Normal -> FastJustifiedVerseText(
            line = line,
            foreground = foreground,
            baseSize = baseSize,
            firstParagraph = false,
            modifier = modifier,
            onPsalmLinkClick = onPsalmLinkClick,
        )
    }
}

/**
 * Centered, semibold subtitle in the title color, scaled by the font scale. It is used both for
 * the psalm subtitle item and for st lines.
 */
@Composable
private fun SubtitleText(
    text: String,
    fontScale: Float,
    modifier: Modifier = Modifier,
) {
    Text(
        text = text,
        modifier = modifier.fillMaxWidth(),
        color = PsalmStyles.titleColor,
        fontSize = PsalmStyles.subtitleFontSize * fontScale,
        fontWeight = FontWeight.SemiBold,
        textAlign = TextAlign.Center,
    )
}

/**
 * Centered italic text with reduced alpha for slava lines. Its size scales from slavaFontSize, not
 * from the verse base size.
 */
@Composable
private fun SlavaText(
    text: String,
    foreground: Color,
    fontScale: Float,
    modifier: Modifier = Modifier,
    textAlign: TextAlign = TextAlign.Center,
) {
    Text(
        text = text,
        modifier = modifier.fillMaxWidth(),
        color = foreground.copy(alpha = PsalmStyles.slavaAlpha),
        fontSize = PsalmStyles.slavaFontSize * fontScale,
        fontStyle = FontStyle.Italic,
        textAlign = textAlign,
    )
}

/**
 * Centered italic small text whose size and line height are the verse base size times
 * smallTextScale.
 */
@Composable
private fun SmallVerseText(
    text: String,
    baseSize: TextUnit,
    modifier: Modifier = Modifier,
) {
    // The vertical padding reuses the first-paragraph indent scaled by the same factor as the
    // text.
    val verticalPadding = PsalmStyles.firstParagraphIndent * PsalmStyles.smallTextScale
    Text(
        text = text,
        modifier = modifier
            .fillMaxWidth()
            .padding(top = verticalPadding, bottom = verticalPadding),
        color = PsalmStyles.smallColor,
        fontSize = baseSize * PsalmStyles.smallTextScale,
        fontStyle = FontStyle.Italic,
        textAlign = TextAlign.Center,
        lineHeight = baseSize * PsalmStyles.smallTextScale * PsalmStyles.lineHeightMultiplier,
    )
}

/**
 * Hosts a JustifiedVerseView inside Compose. The view is created once by factory, and update
 * pushes the verse, colors and sizes into it on each recomposition that reaches it.
 */
@Composable
private fun FastJustifiedVerseText(
    line: VerseLine,
    foreground: Color,
    baseSize: TextUnit,
    firstParagraph: Boolean,
    modifier: Modifier = Modifier,
    fontStyle: FontStyle = FontStyle.Normal,
    onPsalmLinkClick: (PsalmLink) -> Unit = {},
) {
    // The view takes sizes in pixels, so the sp base size is converted with the current density.
    val textSize = with(LocalDensity.current) {
        baseSize.toPx()
    }
    // The click listener is set again in update, so the view always forwards to the current
    // onPsalmLinkClick rather than the one captured at creation.
    AndroidView(
        factory = { context -> JustifiedVerseView(context) },
        modifier = modifier,
        update = { view ->
            view.setOnLinkClickListener { link -> onPsalmLinkClick(link) }
            view.setVerse(
                number = line.number,
                text = line.text,
                inlineContent = line.inlineContent,
                isFirstParagraph = firstParagraph,
                textColor = foreground.toArgb(),
                numberColor = PsalmStyles.titleColor.toArgb(),
                textSizePx = textSize,
                fontStyle = fontStyle,
                lineHeightMultiplier = PsalmStyles.lineHeightMultiplier,
                firstLetterScale = PsalmStyles.firstParagraphFirstLetterScale,
            )
        },
    )
}

/**
 * Returns a copy of the psalm whose verses carry search-split inline content. The verse text,
 * number and style stay unchanged.
 */
private fun withSearchHighlights(
    psalm: ParsedPsalm,
    query: String,
): ParsedPsalm {
    // The query is trimmed, so surrounding spaces in the search box do not prevent matches.
    val trimmedQuery = query.trim()
    // A blank query returns the same ParsedPsalm instance untouched.
    if (trimmedQuery.isBlank()) return psalm
    return psalm.copy(
        verses = psalm.verses.map { verse ->
            verse.copy(
                inlineContent = highlightInlineContent(verse.text, verse.inlineContent, trimmedQuery),
            )
        },
    )
}

/**
 * Re-splits every inline run of a verse around the query while keeping link targets. A verse
 * without inline content is treated as one Text run of its whole text, so even a verse with no
 * match ends up with at least one run.
 */
private fun highlightInlineContent(
    text: String,
    existingInlineContent: List<VerseInlineContent>,
    query: String,
): List<VerseInlineContent> {
    // This replacement gives plain verses something to split, since the parser leaves
    // inlineContent empty when a verse has no links or marked text.
    val source = existingInlineContent.ifEmpty { listOf(VerseInlineContent.Text(text)) }
    // Link and BlueLink runs are split on their label, and every piece keeps the link as LinkText
    // or SearchMatch, so a highlighted word inside a link still opens it.
    return buildList {
        source.forEach { item ->
            when (item) {
                is VerseInlineContent.Text -> addAll(item.value.splitSearchMatches(query))
                // A marked piece with no match in it keeps its marking.
                is VerseInlineContent.Marked -> item.value.splitSearchMatches(query).let { pieces ->
                    if (pieces.any { it is VerseInlineContent.SearchMatch }) addAll(pieces) else add(item)
                }
                is VerseInlineContent.SearchMatch -> add(item)
                is VerseInlineContent.Link -> addAll(
                    item.psalmLink.label.splitSearchMatches(query, item.psalmLink),
                )
                is VerseInlineContent.BlueLink -> addAll(
                    item.psalmLink.label.splitSearchMatches(query, item.psalmLink, isBlueLink = true),
                )
                is VerseInlineContent.LinkText -> addAll(
                    item.value.splitSearchMatches(query, item.psalmLink, item.isBlueLink),
                )
            }
        }
    }
}

/**
 * Splits this string into alternating plain chunks and SearchMatch chunks. Matching is case- and
 * diacritic-insensitive, and each piece carries the optional link. Each character replacement in
 * searchNormalize swaps one character for one, and match positions found in the normalized text
 * are used to cut the original string.
 */
private fun String.splitSearchMatches(
    query: String,
    psalmLink: PsalmLink? = null,
    isBlueLink: Boolean = false,
): List<VerseInlineContent> {
    // A blank string or query yields the whole string as one chunk.
    if (isBlank() || query.isBlank()) return listOf(this.toNormalSearchChunk(psalmLink, isBlueLink))

    val normalizedText = searchNormalize(this)
    val normalizedQuery = searchNormalize(query)
    // The query is checked again after normalization, which runs before matching.
    if (normalizedQuery.isBlank()) return listOf(this.toNormalSearchChunk(psalmLink, isBlueLink))

    val output = mutableListOf<VerseInlineContent>()
    var cursor = 0
    // Example: "Tara tarii" with the query "TAR" normalizes to "tara tarii", and "tar" is found at
    // 0 and at 5. The output is Match "Tar", Text "a ", Match "tar", Text "ii".
    var matchStart = normalizedText.indexOf(normalizedQuery)

    // Each search starts at the end of the previous match, so matches never overlap. For example,
    // "aaa" against "aa" finds only one match.
    while (cursor < normalizedText.length && matchStart >= 0) {
        val matchEnd = matchStart + normalizedQuery.length
        // The text between the previous match and this one becomes a plain chunk. When matches are
        // adjacent, nothing is emitted.
        if (matchStart > cursor) {
            output += this.substring(cursor, matchStart).toNormalSearchChunk(psalmLink, isBlueLink)
        }
        output += VerseInlineContent.SearchMatch(
            value = this.substring(matchStart, matchEnd),
            psalmLink = psalmLink,
            isBlueLink = isBlueLink,
        )
        cursor = matchEnd
        matchStart = normalizedText.indexOf(normalizedQuery, cursor)
    }

    // The tail after the last match, or the whole string when nothing matched, is added as a final
    // plain chunk.
    if (cursor < this.length) {
        output += this.substring(cursor).toNormalSearchChunk(psalmLink, isBlueLink)
    }

    return output
}

/**
 * Plain chunks stay clickable inside a link: with a link present, the chunk becomes LinkText
 * carrying the link and the blue flag. Otherwise it is bare Text.
 */
private fun String.toNormalSearchChunk(
    psalmLink: PsalmLink?,
    isBlueLink: Boolean,
): VerseInlineContent = if (psalmLink != null) {
    VerseInlineContent.LinkText(
        value = this,
        psalmLink = psalmLink,
        isBlueLink = isBlueLink,
    )
} else {
    VerseInlineContent.Text(this)
}

/**
 * Header ornament drawn from the psalm_ornament drawable, with padding below it.
 */
@Composable
private fun PsalmHeaderOrnament(
    ornament: String?,
    themeMode: ReaderThemeMode,
) {
    PsalmOrnamentImage(
        ornament = ornament,
        themeMode = themeMode,
        drawableRes = R.drawable.psalm_ornament,
        height = PsalmStyles.ornamentHeight,
        modifier = Modifier
            .padding(bottom = PsalmStyles.headerOrnamentBottomPadding),
    )
}

/**
 * Footer ornament drawn from the psalm_footer_ornament drawable, with padding above it.
 */
@Composable
private fun PsalmFooterOrnament(
    ornament: String?,
    themeMode: ReaderThemeMode,
) {
    PsalmOrnamentImage(
        ornament = ornament,
        themeMode = themeMode,
        drawableRes = R.drawable.psalm_footer_ornament,
        height = PsalmStyles.footerOrnamentHeight,
        modifier = Modifier
            .padding(top = PsalmStyles.footerOrnamentTopPadding),
    )
}

/**
 * Draws a fixed drawable whenever the psalm has a non-blank ornament tag. The tag's text only acts
 * as an on/off switch and is not used to pick the image. A missing or blank tag reserves
 * emptyOrnamentHeight of blank space instead.
 */
@Composable
private fun PsalmOrnamentImage(
    ornament: String?,
    themeMode: ReaderThemeMode,
    drawableRes: Int,
    height: Dp,
    modifier: Modifier = Modifier,
) {
    if (ornament.isNullOrBlank()) {
        Spacer(modifier = Modifier.height(PsalmStyles.emptyOrnamentHeight))
        return
    }
    Image(
        painter = painterResource(id = drawableRes),
        contentDescription = null,
        modifier = modifier
            .fillMaxWidth()
            .height(height)
            .alpha(PsalmStyles.ornamentAlpha),
        contentScale = ContentScale.Fit,
        colorFilter = ColorFilter.tint(
            when (themeMode) {
                // The ornament is tinted white on the Noapte and Implicit backgrounds and black on
                // the Zi background, then drawn at ornamentAlpha.
                ReaderThemeMode.Noapte,
                ReaderThemeMode.Implicit -> Color.White
                ReaderThemeMode.Zi -> Color.Black
            },
        ),
    )
}

/**
 * Builds plain text for narration from the same parse as the view: title, subtitle and then each
 * verse's visible text, one per line. Image lines and blank lines are left out, and the final
 * newline is trimmed. Verse numbers are not included, because the num tag is removed before the
 * verse text is built.
 */
fun htmlToNarrationText(html: String): String {
    val parsed = parsePsalmHtml(html)
    return buildString {
        parsed.title?.takeIf(String::isNotBlank)?.let { append(it).append('\n') }
        parsed.subtitle?.takeIf(String::isNotBlank)?.let { append(it).append('\n') }
        parsed.verses
            .asSequence()
            .filterNot { it.style == VerseLineStyle.Image }
            .map { it.text.trim() }
            .filter(String::isNotBlank)
            .forEach { verseText -> append(verseText).append('\n') }
    }.trim()
}

/**
 * Parses the whole document. The ornament, title and subtitle come from the first matching tag of
 * each name, and the body comes from parseCustomTagLines. HTML that yields no custom lines becomes
 * a single unnumbered Normal verse holding the entire cleaned document.
 */
private fun parsePsalmHtml(html: String): ParsedPsalm {
    val ornament = html.findTagText("ornament")
    val title = html.findTagText("title")
    val subtitle = html.findTagText("subtitle")
    // The same img pattern is used by parseCustomTagLines, so hasImageTag is true exactly when an
    // Image line can appear.
    val hasImageTag = Regex("<img\\b[^>]*(?:/?>|></img>)", RegexOption.IGNORE_CASE).containsMatchIn(html)
    val customVerses = parseCustomTagLines(html)
    val fallbackText = if (customVerses.isEmpty()) cleanHtml(html) else ""
    return ParsedPsalm(
        ornament = ornament,
        title = title,
        subtitle = subtitle,
        hasImageTag = hasImageTag,
        verses = if (customVerses.isNotEmpty()) customVerses else listOf(VerseLine(number = null, text = fallbackText)),
    )
}

/**
 * Walks the body in document order and emits one VerseLine per recognized tag and per non-blank
 * line of loose text between tags. A line is compact when it starts inside a compact or group
 * range.
 */
private fun parseCustomTagLines(html: String): List<VerseLine> {
    val withoutMetaTags = Regex(
        pattern = "<(ornament|title|subtitle)\\b[^>]*>.*?</\\1>",
        options = setOf(RegexOption.DOT_MATCHES_ALL, RegexOption.IGNORE_CASE),
    ).replace(html, "")

    // Every br form is rewritten to a paired tag, so the paired-tag pattern below matches it and
    // it becomes an empty Normal line.
    val normalizedHtml = Regex("<br\\s*/?>", RegexOption.IGNORE_CASE)
        .replace(withoutMetaTags, "<br></br>")

    // Pairs each closing tag with the latest unmatched opening tag.
    fun List<MatchResult>.collectRanges(): List<IntRange> = buildList {
        // Only the most recent opening tag is remembered, so nesting is flattened. For example, in
        // "<compact>a<compact>b</compact>", the range runs from the second opening tag to the
        // close. A closing tag with no opening tag before it is ignored.
        var open: MatchResult? = null
        this@collectRanges.forEach { tag ->
            if (tag.groupValues[1] != "/") {
                open = tag
            } else {
                val start = open
                if (start != null) {
                    add(start.range.first..tag.range.last)
                    open = null
                }
            }
        }
    }

    // Ranges are computed on normalizedHtml, the same string the tag matches and text offsets
    // refer to, so the positions line up.
    val compactRanges = Regex("<(/)?compact\\b[^>]*>", RegexOption.IGNORE_CASE)
        .findAll(normalizedHtml)
        .toList()
        .collectRanges()
    val groupRanges = Regex("<(/)?group\\b[^>]*>", RegexOption.IGNORE_CASE)
        .findAll(normalizedHtml)
        .toList()
        .collectRanges()
    // The tag names are alternatives followed by a word boundary, so sv, sml and st are not taken
    // as s. The lazy body ends at the first closing tag of the same name, so nested tags of the
    // same name are not supported.
    val tags = Regex(
        pattern = "<img\\b[^>]*(?:/?>|></img>)|<(v|sv|sml|fp|st|s|ls|br)\\b[^>]*>(.*?)</\\1>",
        options = setOf(RegexOption.DOT_MATCHES_ALL, RegexOption.IGNORE_CASE),
    )
    val output = mutableListOf<VerseLine>()
    var cursor = 0
    // Loose text is split on newlines. Each non-blank line, with compact and group markers
    // removed, becomes a Normal verse, and its absolute start offset decides compactness.
    fun processRawTextSegment(start: Int, segment: String) {
        var lineOffset = 0
        segment.split("\n").forEach { line ->
            val lineStart = start + lineOffset
            val compactSpacing = groupRanges.any { lineStart in it } || compactRanges.any { lineStart in it }
            if (cleanHtml(line.replace(Regex("<(/?compact|/?group)\\b[^>]*>", RegexOption.IGNORE_CASE), "")).isNotBlank()) {
                val visibleLine = line
                    .replace(Regex("<(/?compact|/?group)\\b[^>]*>", RegexOption.IGNORE_CASE), "")
                    .trim()
                output += visibleLine.parseVerseWithOptionalPsalmLink(
                    style = VerseLineStyle.Normal,
                    compactSpacing = compactSpacing,
                )
            }
            // The offset advances by the line plus the one newline character consumed by split,
            // keeping lineStart aligned with normalizedHtml.
            lineOffset += line.length + 1
        }
    }
    // Text before each tag match is handled first, which keeps the output in document order.
    tags.findAll(normalizedHtml).forEach { match ->
        if (match.range.first > cursor) {
            processRawTextSegment(cursor, normalizedHtml.substring(cursor, match.range.first))
        }
        val compactSpacing = groupRanges.any { match.range.first in it } || compactRanges.any { match.range.first in it }
        // An image becomes an empty Image line that is a placeholder for the shared bitmap. It
        // does not record which image it was.
        if (match.value.startsWith("<img", ignoreCase = true)) {
            output += VerseLine(number = null, text = "", style = VerseLineStyle.Image, compactSpacing = compactSpacing)
        } else {
            val tag = match.groupValues[1].lowercase()
            val raw = match.groupValues[2]
            // sv lines are always compact, whatever range they fall in.
            val lineCompactSpacing = compactSpacing || tag == "sv"
            // s, ls, st and sml lines are built without the compact flag and without number or
            // link parsing. Their text is only cleaned.
            when (tag) {
                "s" -> output += VerseLine(number = null, text = cleanHtml(raw), style = VerseLineStyle.Slava)
                "ls" -> output += VerseLine(number = null, text = cleanHtml(raw), style = VerseLineStyle.LeftSlava)
                "st" -> output += VerseLine(number = null, text = cleanHtml(raw), style = VerseLineStyle.Subtitle)
                "sml" -> output += VerseLine(number = null, text = cleanHtml(raw), style = VerseLineStyle.Small)
                "v" -> output += raw.parseVerseWithOptionalPsalmLink(style = VerseLineStyle.Normal, compactSpacing = lineCompactSpacing)
                "sv" -> output += raw.parseVerseWithOptionalPsalmLink(style = VerseLineStyle.Normal, compactSpacing = lineCompactSpacing)
                "fp" -> output += raw.parseVerseWithOptionalPsalmLink(style = VerseLineStyle.FirstParagraph, compactSpacing = lineCompactSpacing)
                "br" -> output += VerseLine(number = null, text = "", style = VerseLineStyle.Normal, compactSpacing = lineCompactSpacing)
            }
        }
        // The cursor jumps past the whole match, so a tag's inner text is never parsed again as
        // loose text.
        cursor = match.range.last + 1
    }
    if (cursor < normalizedHtml.length) {
        processRawTextSegment(cursor, normalizedHtml.substring(cursor))
    }
    return output
}

/**
 * Pulls the num tag out as the verse number and parses the remaining inline tags. The visible text
 * is then the concatenation of the inline runs, or the cleaned HTML when no runs were kept. The
 * first link becomes the line's psalmLink.
 */
private fun String.parseVerseWithOptionalPsalmLink(
    style: VerseLineStyle,
    compactSpacing: Boolean = false,
): VerseLine {
    val number = findNumber()
    val withoutNumber = removeNumber()
    val inlineContent = withoutNumber.parseInlineContent()
    // Joining the runs makes the plain text equal to what the inline view shows, including link
    // labels.
    val visibleText = if (inlineContent.isNotEmpty()) {
        inlineContent.joinToString(separator = "") { item ->
            when (item) {
                is VerseInlineContent.Text -> item.value
                is VerseInlineContent.Link -> item.psalmLink.label
                is VerseInlineContent.SearchMatch -> item.value
                is VerseInlineContent.BlueLink -> item.psalmLink.label
                is VerseInlineContent.LinkText -> item.value
                is VerseInlineContent.Marked -> item.value
            }
        }.trim()
    } else {
        cleanHtml(withoutNumber)
    }
    return VerseLine(
        number = number,
        text = visibleText,
        style = style,
        psalmLink = inlineContent.firstOrNullLink(),
        inlineContent = inlineContent,
        compactSpacing = compactSpacing,
    )
}

/**
 * Splits a verse into Text, Marked, Link and BlueLink runs. Text between tags is cleaned while
 * keeping a leading space, so words next to a link do not merge.
 */
private fun String.parseInlineContent(): List<VerseInlineContent> {
    val pattern = Regex(
        pattern = "<(a|ba|m)\\b[^>]*>(.*?)</\\1>",
        options = setOf(RegexOption.DOT_MATCHES_ALL, RegexOption.IGNORE_CASE),
    )
    val items = mutableListOf<VerseInlineContent>()
    var cursor = 0

    fun addTextBetween(startIndex: Int, endIndex: Int) {
        if (endIndex <= startIndex) return
        val text = substring(startIndex, endIndex)
            .cleanHtmlPreserveWhitespace()
        if (text.isNotEmpty()) {
            items += VerseInlineContent.Text(text)
        }
    }

    // Each a, ba or m tag adds one run. Text before the tag is added first, and text after the
    // last tag is added at the end.
    pattern.findAll(this).forEach { match ->
        addTextBetween(cursor, match.range.first)
        val tagName = match.groupValues[1].lowercase()
        val rawContent = match.groupValues[2]
        if (tagName == "m") {
            val markedText = rawContent.cleanHtmlPreserveWhitespace()
            if (markedText.isNotEmpty()) {
                items += VerseInlineContent.Marked(markedText)
            }
        } else if (tagName == "a" || tagName == "ba") {
            // A link whose content cleans to blank yields no PsalmLink, and its content is kept as
            // plain text instead.
            val psalmLink = rawContent.parsePsalmLinkContent()
            if (psalmLink != null) {
                items += if (tagName == "ba") {
                    VerseInlineContent.BlueLink(psalmLink)
                } else {
                    VerseInlineContent.Link(psalmLink)
                }
            } else {
                val text = rawContent.cleanHtmlPreserveWhitespace()
                if (text.isNotEmpty()) {
                    items += VerseInlineContent.Text(text)
                }
            }
        }
        cursor = match.range.last + 1
    }
    addTextBetween(cursor, length)

    // The run list is kept only when it contains a link or marked text. Otherwise it is discarded,
    // so plain verses keep empty inlineContent and use the cleaned-HTML path.
    return if (items.any { it is VerseInlineContent.Link || it is VerseInlineContent.BlueLink || it is VerseInlineContent.Marked }) {
        items
    } else {
        emptyList()
    }
}

/**
 * Cleans the link's inner HTML into a label. A blank label gives no link.
 */
private fun String.parsePsalmLinkContent(): PsalmLink? {
    val label = cleanHtml(this)
    if (label.isBlank()) return null
    return label.toPsalmLink()
}

/**
 * Returns the link of the first run that has one, also looking at LinkText and SearchMatch runs,
 * so highlighting does not hide a verse's link.
 */
private fun List<VerseInlineContent>.firstOrNullLink(): PsalmLink? =
    firstNotNullOfOrNull { item ->
        when (item) {
            is VerseInlineContent.Link -> item.psalmLink
            is VerseInlineContent.BlueLink -> item.psalmLink
            is VerseInlineContent.LinkText -> item.psalmLink
            is VerseInlineContent.Text -> null
            is VerseInlineContent.SearchMatch -> item.psalmLink
            is VerseInlineContent.Marked -> null
        }
    }

/**
 * A label that parses as an integer becomes a numbered link whose psalmNumber is one more than the
 * label. For example, "50" gives psalmNumber 51. Any other label is kept as a query label.
 */
private fun String.toPsalmLink(): PsalmLink? {
    val trimmed = trim()
    if (trimmed.isBlank()) return null
    val psalmNumber = trimmed.toIntOrNull()
    return if (psalmNumber != null) {
        PsalmLink(label = trimmed, psalmNumber = psalmNumber + 1)
    } else {
        PsalmLink(label = trimmed, queryLabel = trimmed)
    }
}

/**
 * The verse number is the cleaned text of the first num tag, or null when there is none.
 */
private fun String.findNumber(): String? = findTagText("num")

/**
 * Removes every num tag, together with its content, so the number does not reach the visible text.
 */
private fun String.removeNumber(): String = replace(
    regex = Regex("<num\\b[^>]*>.*?</num>", setOf(RegexOption.DOT_MATCHES_ALL, RegexOption.IGNORE_CASE)),
    replacement = "",
)

/**
 * Finds the first tag with this name and returns its inner HTML cleaned to text. A missing tag
 * gives null, and an empty tag gives an empty string.
 */
private fun String.findTagText(tagName: String): String? =
    findFirst("<$tagName\\b[^>]*>(.*?)</$tagName>")?.let(::cleanHtml)

/**
 * The pattern is matched case-insensitively, with dot matching newlines. The result is capture
 * group 1 of the first match, or null when nothing matches.
 */
private fun String.findFirst(pattern: String): String? =
    Regex(pattern, setOf(RegexOption.DOT_MATCHES_ALL, RegexOption.IGNORE_CASE))
        .find(this)
        ?.groupValues
        ?.getOrNull(1)

/**
 * Converts HTML to plain text with the legacy mode, turns non-breaking spaces into normal spaces
 * and trims both ends.
 */
private fun cleanHtml(html: String): String =
    Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY).toString().replace('\u00A0', ' ').trim()

/**
 * Unlike cleanHtml, this keeps trailing whitespace. Any leading run of whitespace becomes a single
 * space, so adjacent inline runs stay separated.
 */
private fun String.cleanHtmlPreserveWhitespace(): String =
    // Html.fromHtml drops a leading space, so it is put back.
    (if (firstOrNull()?.isWhitespace() == true) " " else "") +
        Html.fromHtml(this, Html.FROM_HTML_MODE_LEGACY).toString().replace('\u00A0', ' ').trimStart()

/**
 * Folds text for search by lowercasing it and mapping the listed accented letters to plain a, i, s
 * and t. Each replacement swaps one character for one.
 */
internal fun searchNormalize(text: String): String = text
    .lowercase()
    .replace("\u0103", "a")
    .replace("\u00e2", "a")
    .replace("\u00ee", "i")
    .replace("\u0219", "s")
    .replace("\u015f", "s")
    .replace("\u021b", "t")
    .replace("\u0163", "t")
