/*
 * Defines the app's colours and wraps composable content in a dark Material 3 scheme built from
 * them, so that descendants read these colours through MaterialTheme.
 */
package app.evvidex.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * These are public so UI code can use the same colours directly, outside the scheme's roles.
 */
val Lime = Color(0xFFB9EF66)
val Ink = Color(0xFF101613)
val Panel = Color(0xFF1C2520)
val Muted = Color(0xFFA5B3A8)

@Composable
fun EvviDexTheme(content: @Composable () -> Unit) =
    MaterialTheme(colorScheme = darkColorScheme(
        primary = Lime,
        onPrimary = Ink,
        primaryContainer = Color(0xFF304525),
        background = Ink,
        onBackground = Color(0xFFF2F5EF),
        surface = Panel,
        onSurface = Color(0xFFF2F5EF),
        surfaceVariant = Color(0xFF28342B),
        onSurfaceVariant = Muted,
        error = Color(0xFFFFB4AB),
        outline = Color(0xFF536257)
    ), content = content)
