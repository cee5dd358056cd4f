/*
 * Shows a user as a one-line label of their username prefixed with "@", with an ellipsis when it
 * is too long.
 */
package com.example.ui.home

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextOverflow

import com.example.data.local.UserEntity

@Composable
internal fun PublicationComposerMentionLabel(user: UserEntity) {
    Text(
        text = "@" + user.username,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis
    )
}
