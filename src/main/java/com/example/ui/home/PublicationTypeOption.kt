/*
 * Pairs a publication type with its label, icon and nullable MIME picker filter.
 */
package com.example.ui.home

import androidx.compose.ui.graphics.vector.ImageVector

internal data class PublicationTypeOption(
    val type: String,
    val label: String,
    val mimePicker: String?,
    val icon: ImageVector
)
