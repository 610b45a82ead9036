/*
 * Lists the display styles a VerseLine row can take; each row has Normal unless its style field is
 * set otherwise.
 */
package ro.priretro.pravila.ui

internal enum class VerseLineStyle { Normal, Small, FirstParagraph, Subtitle, Slava, LeftSlava, Image }
