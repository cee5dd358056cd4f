/*
 * Draws one row of a story's viewer list: a circular cropped avatar, then a column with the
 * display name above a handle-and-time line. Being an extension on LazyItemScope, it can only be
 * called inside a lazy list item.
 */
package com.example.ui.home

import androidx.compose.foundation.background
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.example.data.remote.PhpStoryViewerDto
import com.example.ui.theme.bentoLightContainer
import com.example.ui.theme.bentoTextPrimary
import com.example.ui.theme.bentoTextSecondary

@Composable
fun LazyItemScope.StoryViewerItem(viewer: PhpStoryViewerDto) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // With a null contentDescription, accessibility services skip the avatar.
        AsyncImage(
            model = viewer.avatarUrl,
            contentDescription = null,
            modifier = Modifier
                .size(42.dp)
                .clip(CircleShape)
                .background(bentoLightContainer),
            contentScale = ContentScale.Crop
        )
        Spacer(Modifier.width(10.dp))
        // weight(1f) gives the text the width left after the 42dp avatar and 10dp gap, so ellipsis
        // cuts at that width.
        Column(
            modifier = Modifier.weight(1f)
        ) {
            // Falls back to the username when name is null or blank, e.g. name " " with username
            // "u1" shows "u1".
            Text(
                text = (viewer.name ?: "").ifBlank { viewer.username ?: "" },
                color = bentoTextPrimary,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            // A null username still prints the @, giving "@ • " before the time label.
            Text(
                text = "@${viewer.username ?: ""} • ${storyViewerTimeLabel(viewer.viewedAt)}",
                color = bentoTextSecondary,
                fontSize = 12.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
    }
}
