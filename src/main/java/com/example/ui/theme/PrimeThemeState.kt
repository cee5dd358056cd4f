package com.example.ui.theme

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Dark mode switch.
 * Default: light mode.
 */
object PrimeThemeState {
    /**
     * Snapshot state, so getter reads inside composition subscribe to it; it stays false until
     * MyApplicationTheme assigns it.
     */
    var darkMode: Boolean by mutableStateOf(false)
}
