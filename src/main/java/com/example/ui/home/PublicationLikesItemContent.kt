/*
 * Draws one row of a likes list: a round, cropped avatar, then the display name above the
 * @username. The index picks a PhpUserDto from items. Tapping anywhere on the full-width row
 * passes that user to onOpenProfile through a PublicationLikesOpenProfile, which converts it to a
 * UserEntity when clicked.
 */
package com.example.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import coil.compose.AsyncImage

import com.example.data.local.UserEntity
import com.example.data.remote.PhpUserDto
import com.example.ui.theme.bentoLightContainer
import com.example.ui.theme.bentoTextMuted
import com.example.ui.theme.bentoTextPrimary

internal class PublicationLikesItemContent(
    private val items: List<PhpUserDto>,
    private val onOpenProfile: (UserEntity) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val user = items[index]
        // Keyed on both the callback and the user, so a new callback or a different user at this
        // index gets a new handler instead of a stale one.
        val onClick = remember(onOpenProfile, user) { PublicationLikesOpenProfile(onOpenProfile, user) }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = onClick),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The null contentDescription keeps the avatar out of accessibility, and the name text
            // beside it identifies the user. The container color fills the circle whenever no
            // image is drawn over it.
            AsyncImage(
                model = user.avatarUrl,
                contentDescription = null,
                modifier = Modifier
                    .size(38.dp)
                    .clip(CircleShape)
                    .background(bentoLightContainer),
                contentScale = ContentScale.Crop,
            )
            Spacer(Modifier.width(10.dp))
            Column {
                // Falls back to the username when name is blank, so a name of only spaces still
                // shows a readable label.
                Text(
                    text = user.name.ifBlank { user.username },
                    color = bentoTextPrimary,
                    fontWeight = FontWeight.Bold,
                )
                Text(
                    text = "@${user.username}",
                    color = bentoTextMuted,
                    fontSize = 12.sp,
                )
            }
        }
    }
}
