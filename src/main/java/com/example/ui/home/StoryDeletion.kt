/*
 * Deletes a story on the server for the current user. Only when that succeeds does it announce the
 * deletion, close the open story, confirm with a notice and reload the list. The delete result is
 * checked, so a server refusal takes the failure path and shows its message.
 */
package com.example.ui.home

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.example.data.local.UserEntity
import com.example.data.remote.PhpApiClient
import com.example.data.remote.PhpDeleteStoryRequest
import com.example.data.remote.PhpStoryDto
import com.example.data.remote.PrimeRealtimeClient
import kotlinx.coroutines.CoroutineScope

internal suspend fun deleteStoryAndRefresh(
    story: PhpStoryDto,
    currentUser: UserEntity,
    selectedStory: MutableState<PhpStoryDto?>,
    scope: CoroutineScope,
    snackbarHostState: SnackbarHostState,
    isLoading: MutableState<Boolean>,
    stories: MutableState<List<PhpStoryDto>>,
    message: MutableState<String?>
) {
    // Any exception from the delete call, or the server refusing it, is shown as a notice, not rethrown.
    runCatching {
        PhpApiClient.service.deleteStory(PhpDeleteStoryRequest(story.id, currentUser.id)).checkedData("Falha ao apagar story")
    }.onSuccess {
        // The change is announced before any local state is cleared.
        PrimeRealtimeClient.sendAppChanged(currentUser.id, "story", "deleted", story.id)
        // Clearing the selection closes the view of the story that was just deleted.
        selectedStory.value = null
        showNotice(scope, snackbarHostState, "Story apagado")
        refreshStories(scope, currentUser, isLoading, stories, message)
    }.onFailure {
        showNotice(scope, snackbarHostState, it.message ?: "Falha ao apagar story")
    }
}
