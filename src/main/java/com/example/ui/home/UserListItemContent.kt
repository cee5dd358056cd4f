/*
 * Draws one row of a lazy user list: a round, cropped avatar beside the display name and handle.
 * The class holds only the shared list and two callbacks. invoke receives a row index, reads that
 * user and builds the row. Tapping the row runs onDismiss first, then onOpenProfile for that user.
 */
package com.example.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import coil.compose.AsyncImage

import com.example.data.local.UserEntity
import com.example.ui.theme.BentoBlueContainer
import com.example.ui.theme.BentoLightContainer
import com.example.ui.theme.BentoTextMuted
import com.example.ui.theme.BentoTextPrimary

internal class UserListItemContent(
    val items: List<UserEntity>, val onDismiss: () -> Unit, val onOpenProfile: (UserEntity) -> Unit) {
    @Composable
    fun invoke(
        lazyItem: LazyItemScope,
        index: Int,
    ) {
        // The index must be inside items, or this throws before anything is drawn.
        val user = items[index]
        // Clip comes before clickable and background, so the ripple and fill stay within the
        // rounded corners.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(14.dp))
                .clickable{ 
                    // onDismiss always finishes before onOpenProfile starts.
                    onDismiss()
                    onOpenProfile(user)
                }
                .background(BentoLightContainer)
                .padding(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // With no content description, accessibility services skip the avatar.
            AsyncImage(
                model = user.avatarUrl,
                contentDescription = null,
                modifier = Modifier
                    .size(42.dp)
                    .clip(CircleShape)
                    .background(BentoBlueContainer),
                contentScale = ContentScale.Crop,
            )
            Spacer(modifier = Modifier.width(10.dp))
            // Weight 1 gives the text all remaining width, so long names are cut to one line
            // rather than widening the row.
            Column(modifier = Modifier.weight(1f)) {
                // Blank or whitespace-only names fall back to the username.
                Text(
                    text = user.name.ifBlank { user.username },
                    color = BentoTextPrimary,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                )
                Text(
                    text = "@${user.username}",
                    color = BentoTextMuted,
                    fontSize = 12.sp,
                    maxLines = 1,
                )
            }
        }
    }
}
