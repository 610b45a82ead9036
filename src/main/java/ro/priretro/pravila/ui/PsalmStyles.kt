/*
 * Holds the fixed spacings, text sizes, colours and alpha and scale factors that the item renderer
 * reads, so layout values are kept in one place. It has no state and needs no call order.
 */
package ro.priretro.pravila.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Sizes, spacings and colours of an item as HtmlPsalmView draws it.
 */
object PsalmStyles {
    val contentHorizontalPadding = 20.dp
    val contentVerticalPadding = 16.dp
    val bottomSpacing = 24.dp
    val bodyFontSize = 19.sp
    val titleFontSize = 26.sp
    val titleLetterSpacing = 0.5.sp
    val titleBottomSpacing = 6.dp
    val subtitleFontSize = 17.sp
    val subtitleBottomSpacing = 12.dp
    /**
     * This is the same colour value as Gold in PravilaTheme. SettingsTest counts pixels of exactly
     * this value, so changing it also changes what that test measures.
     */
    val titleColor = Color(0xFFC9A227)
    val slavaFontSize = 17.sp
    /**
     * The plain-float constants in this object are unitless factors (alpha or scale), not dp or sp
     * sizes.
     */
    const val slavaAlpha = 0.8f
    val smallColor = Color(0xFF8E8E93)
    const val smallTextScale = 0.85f
    val firstParagraphIndent = 8.dp
    const val firstParagraphFirstLetterScale = 2f
    const val lineHeightMultiplier = 1.35f
    val verseSpacing = 6.dp
    val itemImageMaxHeight = 240.dp
    val itemImageBottomSpacing = 16.dp
    val ornamentHeight = 28.dp
    val headerOrnamentBottomPadding = 12.dp
    val footerOrnamentHeight = 16.dp
    val footerOrnamentTopPadding = 20.dp
    val emptyOrnamentHeight = 12.dp
    const val ornamentAlpha = 0.7f
}
