/*
 * Deletes one publication owned by userId through the remote API. On a confirmed success it
 * broadcasts a realtime change and reloads the list via refreshMyPublications, which is the only
 * use of the scope and state holders. Otherwise it writes an error into publicationsMessage.
 */
package com.example.ui.home

import androidx.compose.runtime.MutableState
import com.example.data.local.UserEntity
import com.example.data.remote.PhpApiClient
import com.example.data.remote.PhpDeletePublicationRequest
import com.example.data.remote.PhpPublicationDto
import com.example.data.remote.PrimeRealtimeClient
import kotlinx.coroutines.CoroutineScope

internal suspend fun deleteMyPublication(
    publication: PhpPublicationDto,
    userId: String,
    currentUser: UserEntity?,
    scope: CoroutineScope,
    publicationsRefreshInProgress: MutableState<Boolean>,
    pullRefreshingProfile: MutableState<Boolean>,
    myPublications: MutableState<List<PhpPublicationDto>>,
    isLoadingPublications: MutableState<Boolean>,
    publicationsMessage: MutableState<String?>
) {
    try {
        val response = PhpApiClient.service.deletePublication(
            PhpDeletePublicationRequest(publication.id, userId)
        )
        val body = response.body()
        // Both an HTTP 2xx and success == true are required, so a null body or a success of false
        // or null takes the else branch.
        if (response.isSuccessful && body?.success == true) {
            // Other clients hear of the deletion, with the publication id, before the list
            // reloads.
            PrimeRealtimeClient.sendAppChanged(userId, "publication", "deleted", publication.id)
            refreshMyPublications(
                currentUser = currentUser,
                scope = scope,
                publicationsRefreshInProgress = publicationsRefreshInProgress,
                pullRefreshingProfile = pullRefreshingProfile,
                myPublications = myPublications,
                isLoadingPublications = isLoadingPublications,
                publicationsMessage = publicationsMessage
            )
        } else {
            // A missing or blank server message is replaced by the fixed fallback text, so the
            // error is never blank.
            publicationsMessage.value = body?.message.orEmpty().ifBlank { "Não foi possível apagar" }
        }
    } catch (e: Exception) {
        // Network and parsing failures end here, and a null localizedMessage falls back to a fixed
        // text.
        publicationsMessage.value = e.localizedMessage ?: "Erro ao apagar publicacao"
    }
}
