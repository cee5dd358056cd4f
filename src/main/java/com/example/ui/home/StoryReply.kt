/*
 * Sends the drafted reply text for a story, then reloads the story list whatever the outcome. On
 * success it confirms, opens the conversation with the story's author, announces the reply, and
 * clears both the reply target and the draft.
 */
package com.example.ui.home

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.example.data.local.UserEntity
import com.example.data.remote.PhpStoryDto
import com.example.data.remote.PrimeRealtimeClient
import kotlinx.coroutines.CoroutineScope

internal suspend fun sendReplyAndRefresh(
    currentUser: UserEntity,
    story: PhpStoryDto,
    replyText: MutableState<String>,
    onOpenConversation: (UserEntity) -> Unit,
    scope: CoroutineScope,
    snackbarHostState: SnackbarHostState,
    message: MutableState<String?>,
    replyStory: MutableState<PhpStoryDto?>,
    isLoading: MutableState<Boolean>,
    stories: MutableState<List<PhpStoryDto>>
) {
    // A failed send is stored in message and shown; the draft stays for another try.
    runCatching {
        sendStoryReplyMessage(currentUser, story, replyText.value)
    }.onSuccess {
        showNotice(scope, snackbarHostState, "Resposta enviada")
        // The conversation opens before the reply state is cleared.
        onOpenConversation(toAuthorUser(story))
        PrimeRealtimeClient.sendAppChanged(currentUser.id, "story", "reply", story.id)
        replyStory.value = null
        replyText.value = ""
    }.onFailure {
        message.value = it.message ?: "Falha ao enviar resposta"
        showNotice(scope, snackbarHostState, message.value ?: "Falha ao enviar resposta")
    }
    // This runs after both paths, so a failed send still refreshes the list.
    refreshStories(scope, currentUser, isLoading, stories, message)
}
