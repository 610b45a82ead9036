/*
 * Maps the reader's theme mode to one of three Material 3 colour schemes and wraps the content in
 * MaterialTheme with it, so Material components below take their colours from the chosen mode. Zi
 * is a light scheme. Noapte and Implicit are dark schemes that share the gold primary but differ
 * in background and surface tones, and Implicit also sets secondaryContainer. Colours not passed
 * here keep the defaults of lightColorScheme or darkColorScheme.
 */
package ro.priretro.pravila.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import ro.priretro.pravila.ui.ReaderThemeMode

private val Gold = Color(0xFFC9A227)

@Composable
fun PravilaTheme(themeMode: ReaderThemeMode, content: @Composable () -> Unit) {
    // There is no else branch, so this when must cover every ReaderThemeMode value. A new mode
    // will not compile until it gets a scheme here.
    val colorScheme = when (themeMode) {
        ReaderThemeMode.Zi -> lightColorScheme(
            primary = Color(0xFF8A6D0B),
            background = Color.White,
            surface = Color(0xFFF7F7F7),
            onBackground = Color(0xFF1B1B1B),
            onSurface = Color(0xFF1B1B1B),
        )
        ReaderThemeMode.Noapte -> darkColorScheme(
            primary = Gold,
            background = Color(0xFF06080D),
            surface = Color(0xFF11161F),
            onBackground = Color(0xFFE6E6E6),
            onSurface = Color(0xFFE6E6E6),
        )
        ReaderThemeMode.Implicit -> darkColorScheme(
            primary = Gold,
            background = Color(0xFF0A1421),
            surface = Color(0xFF142333),
            secondaryContainer = Color(0xFF1E3A55),
            onBackground = Color(0xFFE3ECF5),
            onSurface = Color(0xFFE3ECF5),
        )
    }
    MaterialTheme(colorScheme = colorScheme, content = content)
}
