/*
 * Picks bar, border, highlight and container colors for each reader theme mode, and offers a blur
 * modifier for glass surfaces. Every color function matches on the three ReaderThemeMode values,
 * so a new mode needs a branch in each.
 */
package ro.priretro.pravila.ui

import android.graphics.RenderEffect
import android.graphics.Shader
import android.os.Build
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asComposeRenderEffect
import androidx.compose.ui.graphics.graphicsLayer

// Blur is only available through RenderEffect on API 31+; older devices get no blur.
fun Modifier.glassBlur(radius: Float = 24f) = if (Build.VERSION.SDK_INT >= 31) {
  // The blur radius is the same on both axes, and CLAMP repeats edge pixels so the blurred edges
  // do not fade out.
  this.graphicsLayer {
    renderEffect = RenderEffect
      .createBlurEffect(radius, radius, Shader.TileMode.CLAMP)
      .asComposeRenderEffect()
  }
} else {
  this
}

@Composable
fun glassBarColor(themeMode: ReaderThemeMode): Color =
  when (themeMode) {
    // copy(alpha) replaces the alpha rather than scaling it, so all three bar colors end up at
    // 0.94.
    ReaderThemeMode.Zi -> Color(0xFFF1F3F5).copy(alpha = 0.94f)
    ReaderThemeMode.Noapte -> Color(0xD91D2631).copy(alpha = 0.94f)
    ReaderThemeMode.Implicit -> Color(0xD9151E25).copy(alpha = 0.94f)
  }

@Composable
fun glassSystemBarColor(themeMode: ReaderThemeMode): Color =
  when (themeMode) {
    // Without that override, Noapte and Implicit keep their D9 alpha (217/255, about 0.85), while
    // Zi stays opaque.
    ReaderThemeMode.Zi -> Color(0xFFF1F3F5)
    ReaderThemeMode.Noapte -> Color(0xD91D2631)
    ReaderThemeMode.Implicit -> Color(0xD9151E25)
  }

@Composable
fun glassBarContentColor(themeMode: ReaderThemeMode): Color =
  when (themeMode) {
    ReaderThemeMode.Zi -> Color.Black.copy(alpha = 0.88f)
    ReaderThemeMode.Noapte,
    ReaderThemeMode.Implicit -> Color.White.copy(alpha = 0.9f)
  }

@Composable
fun glassBarBorderColor(themeMode: ReaderThemeMode): Color =
  when (themeMode) {
    ReaderThemeMode.Zi -> Color.Gray.copy(alpha = 0.2f)
    ReaderThemeMode.Noapte,
    ReaderThemeMode.Implicit -> Color.White.copy(alpha = 0.14f)
  }

@Composable
fun glassBarTopHighlightColor(themeMode: ReaderThemeMode): Color =
  when (themeMode) {
    ReaderThemeMode.Zi -> Color.White.copy(alpha = 0.32f)
    ReaderThemeMode.Noapte,
    ReaderThemeMode.Implicit -> Color.White.copy(alpha = 0.04f)
  }

@Composable
fun floatingContainerColor(themeMode: ReaderThemeMode): Color =
  when (themeMode) {
    // Both branches return the same surface color, so only the active MaterialTheme changes the
    // result.
    ReaderThemeMode.Zi -> MaterialTheme.colorScheme.surface
    ReaderThemeMode.Noapte,
    ReaderThemeMode.Implicit -> MaterialTheme.colorScheme.surface
  }
