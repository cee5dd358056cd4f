/*
 * Chooses a Material color scheme from darkTheme, which defaults to the system setting, and copies
 * that flag into PrimeThemeState so the Bento getters switch with it. Outside preview, it then
 * tints the Activity's status and navigation bars and wraps content in MaterialTheme. The flag
 * must be written before the window colors are read, because BentoPrimary and BentoNavBg are
 * getters on that state. The light scheme is a top-level value that reads the getters once, when
 * it is initialized. The dark scheme uses fixed literals.
 */
package com.example.ui.theme

import android.app.Activity
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat

// ---------------------------------------------------------------------------
// Light color scheme (built from the derived colors while dark mode is off)
// ---------------------------------------------------------------------------
private val BentoColorScheme = lightColorScheme(
    primary              = BentoPrimary,
    onPrimary            = BentoCardBg,
    primaryContainer     = BentoBlueContainer,
    onPrimaryContainer   = BentoOnBlueContainer,

    secondary            = BentoPurpleContainer,
    onSecondary          = BentoOnPurpleContainer,

    tertiary             = BentoAmberContainer,
    onTertiary           = BentoOnAmberContainer,

    background           = BentoBg,
    onBackground         = BentoTextPrimary,
    surface              = BentoCardBg,
    onSurface            = BentoTextPrimary,
    surfaceVariant       = BentoNeutralContainer,
    onSurfaceVariant     = BentoTextSecondary,

    error                = RedCallReject,

    outline              = BentoBorder,
)

// ---------------------------------------------------------------------------
// Dark color scheme
// ---------------------------------------------------------------------------
private val BentoDarkColorScheme = darkColorScheme(
    primary              = Color(0xFFD8B8FF),
    onPrimary            = Color(0xFF2A064F),
    primaryContainer     = Color(0xFF3B1465),
    onPrimaryContainer   = Color(0xFFF8F3FF),

    secondary            = Color(0xFFD8B8FF),
    onSecondary          = Color(0xFF2A064F),

    tertiary             = Color(0xFFFFD9A6),
    onTertiary           = Color(0xFF321A00),

    background           = Color(0xFF12091C),
    onBackground         = Color(0xFFF8F3FF),
    surface              = Color(0xFF1A1024),
    onSurface            = Color(0xFFF8F3FF),
    surfaceVariant       = Color(0xFF2A2034),
    onSurfaceVariant     = Color(0xFFCAB7D9),

    error                = Color(0xFFFFB4AB),

    outline              = Color(0xFF3A2A49),
)

// ---------------------------------------------------------------------------
// Theme composable
// ---------------------------------------------------------------------------
@Composable
fun MyApplicationTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit
) {
    // Propagate dark mode to all derived BentoXxx accessors
    PrimeThemeState.darkMode = darkTheme

    // The two schemes are not mirror images: in dark mode, for example, secondary is 0xFFD8B8FF,
    // while BentoPurpleContainer returns 0xFF4F1E82.
    val colorScheme = if (darkTheme) BentoDarkColorScheme else BentoColorScheme

    val view = LocalView.current
    // In the Android Studio preview there is no Activity window to change, so the bars are only
    // tinted at runtime.
    if (!view.isInEditMode) {
        // SideEffect runs after each successful composition, so the bar colors are reapplied on
        // every recomposition, after darkMode has already been updated above.
        SideEffect {
            // The cast requires the view's context to be the Activity itself; any other context
            // throws a ClassCastException.
            val window = (view.context as Activity).window
            // Status bar uses BentoPrimary
            window.statusBarColor = BentoPrimary.toArgb()
            // Navigation bar — dark or light nav background
            window.navigationBarColor = BentoNavBg.toArgb()
            val insets = WindowCompat.getInsetsController(window, view)
            // Light icons on the deep BentoPrimary of light mode, dark icons on its light lavender
            // in dark mode.
            insets.isAppearanceLightStatusBars = darkTheme
            // Light navigation-bar appearance means dark icons, which suit the white BentoNavBg of
            // light mode; dark mode gets light icons on 0xFF170D20.
            insets.isAppearanceLightNavigationBars = !darkTheme
        }
    }

    // Content that reads MaterialTheme.colorScheme gets the chosen scheme, while direct Bento
    // getter reads follow PrimeThemeState.
    MaterialTheme(
        colorScheme = colorScheme,
        typography = Typography,
        content = content
    )
}
