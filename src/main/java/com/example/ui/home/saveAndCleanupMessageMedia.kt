package com.example.ui.home

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

import com.example.data.local.UserEntity
import com.example.data.remote.PhpMessageDto

import java.io.File

internal suspend fun saveAndCleanupMessageMedia(
    context: Context,
    file: File,
    type: String,
    message: PhpMessageDto,
    currentUser: UserEntity,
    savedMedia: MutableState<Pair<Uri, String>?>,
    messages: MutableState<List<PhpMessageDto>>,
) {
    // Save the file first
    val uri = saveMessageFile(context, file, type)
    // A null uri leaves savedMedia holding its previous value.
    if (uri != null) {
        savedMedia.value = uri to type
    }
    // Only the recipient asks the server to clean up the remote media, and only once it is saved
    if (uri != null && message.senderId != currentUser.id) {
        // For the user's own messages, neither the remote cleanup nor the local timestamp update
        // runs.
        cleanupRemoteMessageMedia(currentUser.id, message.id)
        // Stamp the matching message in the local list
        messages.value = messages.value.map { m ->
            if (m.id == message.id) m.copy(mediaDownloadedAt = nowPrimegranTimestamp()) else m
        }
    }
}
