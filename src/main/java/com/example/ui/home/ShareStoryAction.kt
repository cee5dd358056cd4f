/*
 * Posts a publication as a 24-hour story for the current user, then tells the realtime channel
 * that a story was created. On success it shows a toast and dismisses. On failure it stores the
 * error text in shareMessage and shows that text.
 */
package com.example.ui.home

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.example.data.local.UserEntity
import com.example.data.remote.PhpApiClient
import com.example.data.remote.PhpCreateStoryRequest
import com.example.data.remote.PhpPublicationDto
import com.example.data.remote.PrimeRealtimeClient
import com.example.util.publicationDeepLink

internal suspend fun shareStory(
    sharing: MutableState<Boolean>,
    publication: PhpPublicationDto,
    currentUser: UserEntity,
    context: Context,
    onDismiss: () -> Unit,
    shareMessage: MutableState<String>
) {
    sharing.value = true
    runCatching {
        // Only IMAGE and VIDEO pass through, and any other type posts as TEXT. TEXT stories send
        // no media URL or MIME.
        val postType = when (publication.publicationType) {
            "IMAGE" -> "IMAGE"
            "VIDEO" -> "VIDEO"
            else -> "TEXT"
        }
        // Missing or blank text falls back to a fixed caption, and longer text keeps only its
        // first 120 characters.
        val summary = publication.textContent?.takeIf { it.isNotBlank() }?.take(120)
            ?: "Publicação compartilhada"
        PhpApiClient.service.createStory(
            PhpCreateStoryRequest(
                userId = currentUser.id,
                type = postType,
                contentText = summary,
                mediaUrl = publication.mediaUrl.takeIf { postType != "TEXT" && !it.isNullOrBlank() },
                mediaMime = publication.mediaMime.takeIf { postType != "TEXT" && !it.isNullOrBlank() },
                targetUrl = publicationDeepLink(publication.id),
                expiresInHours = 24
            )
        ).checkedData("Falha ao postar no story")
        PrimeRealtimeClient.sendAppChanged(currentUser.id, "story", "created")
    }.onSuccess {
        Toast.makeText(context, "Story publicado", Toast.LENGTH_SHORT).show()
        onDismiss()
    }.onFailure { error ->
        shareMessage.value = error.message ?: "Falha ao postar no story"
        Toast.makeText(context, shareMessage.value, Toast.LENGTH_SHORT).show()
    }
    // runCatching absorbs the failure, so this line clears the flag after either outcome.
    sharing.value = false
}
