/*
 * Sends an edited publication's trimmed text and link to the server, keeps its existing mentions,
 * and reports the outcome through shared Compose state. isSaving stays raised for the whole
 * request and is lowered in finally, so it clears after success, rejection or an exception. On
 * success a realtime change is broadcast and the server message goes to onSaved; any failure ends
 * up in errorMessage instead.
 */
package com.example.ui.home

import androidx.compose.runtime.MutableState
import com.example.data.local.UserEntity
import com.example.data.remote.PhpApiClient
import com.example.data.remote.PhpPublicationDto
import com.example.data.remote.PhpUpdatePublicationRequest
import com.example.data.remote.PrimeRealtimeClient

internal suspend fun savePublication(
    publication: PhpPublicationDto,
    currentUser: UserEntity,
    onSaved: (String) -> Unit,
    isSaving: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    editedContent: MutableState<String>,
    editedLinkUrl: MutableState<String>
) {
    isSaving.value = true
    errorMessage.value = null
    try {
        val response = PhpApiClient.service.updatePublication(
            PhpUpdatePublicationRequest(
                publicationId = publication.id,
                userId = currentUser.id,
                textContent = editedContent.value.trim(),
                linkUrl = editedLinkUrl.value.trim(),
                mentionedUserIds = publication.mentions.map { it.id }
            )
        )
        val body = response.body()
        // Both the HTTP status and body.success must hold, so a successful response whose body
        // says success false counts as a rejection.
        if (response.isSuccessful && body?.success == true) {
            PrimeRealtimeClient.sendAppChanged(currentUser.id, "publication", "updated", publication.id)
            onSaved(body.message.ifBlank { "Publicacao atualizada" })
        } else {
            // An absent or blank server message falls back to the fixed text.
            errorMessage.value = body?.message.orEmpty().ifBlank { "Nao foi possivel editar" }
        }
    } catch (error: Exception) {
        errorMessage.value = error.localizedMessage ?: "Erro ao editar publicacao"
    } finally {
        isSaving.value = false
    }
}
