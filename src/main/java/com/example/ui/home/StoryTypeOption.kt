/*
 * Describes one story type choice: an identifier, a display label, an optional MIME type for the
 * picker, and an icon.
 */
package com.example.ui.home

import androidx.compose.ui.graphics.vector.ImageVector

internal data class StoryTypeOption(
    val type: String,
    val label: String,
    val mimePicker: String?,
    val icon: ImageVector,
)
