/*
 * Publishes a composed post by uploading the optional media and cover first, then sending one
 * create request built from the current composer state. isPublishing stays true for the whole call
 * and is reset in finally, whatever the outcome. On success it broadcasts a realtime "created"
 * change for the new publication and calls onPublished. Otherwise it reports a message through
 * onMessage.
 */
package com.example.ui.home

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState

import com.example.data.local.UserEntity
import com.example.data.remote.PhpApiClient
import com.example.data.remote.PhpCreatePublicationRequest
import com.example.data.remote.PrimeRealtimeClient

internal suspend fun publishComposerPost(
    currentUser: UserEntity,
    onPublished: () -> Unit,
    onMessage: (String) -> Unit,
    isPublishing: MutableState<Boolean>,
    mediaUri: MutableState<Uri?>,
    context: Context,
    selectedType: MutableState<PublicationTypeOption>,
    coverUri: MutableState<Uri?>,
    textContent: MutableState<String>,
    overlayText: MutableState<String>,
    overlayX: MutableFloatState,
    overlayY: MutableFloatState,
    overlayColor: MutableState<String>,
    cropMode: MutableState<String>,
    linkUrl: MutableState<String>,
    mentionedIds: MutableState<Set<String>>
) {
    isPublishing.value = true
    try {
        // Uses the selected type for the upload. With no media chosen, the upload is skipped and
        // the URL and mime are sent as null.
        val mediaUpload = mediaUri.value?.let { uri ->
            uploadPublicationMedia(
                context,
                currentUser.id,
                selectedType.value.type,
                uri
            )
        }
        // The cover is always uploaded with the "IMAGE" type.
        val coverUpload = coverUri.value?.let { uri ->
            uploadPublicationMedia(
                context,
                currentUser.id,
                "IMAGE",
                uri
            )
        }
        val response = PhpApiClient.service.createPublication(
            PhpCreatePublicationRequest(
                currentUser.id,
                selectedType.value.type,
                textContent.value.takeUnless { it.isBlank() },
                mediaUpload?.mediaUrl,
                mediaUpload?.mediaMime,
                coverUpload?.mediaUrl,
                coverUpload?.mediaMime,
                overlayText.value.takeUnless { it.isBlank() },
                overlayX.floatValue,
                overlayY.floatValue,
                overlayColor.value,
                cropMode.value,
                linkUrl.value.takeUnless { it.isBlank() },
                mentionedIds.value.toList()
            )
        )
        // Needs both an HTTP success and a body success flag of true. A missing body or a false
        // flag goes to the error branch.
        if (response.isSuccessful && response.body()?.success == true) {
            PrimeRealtimeClient.sendAppChanged(
                currentUser.id,
                "publication",
                "created",
                response.body()?.data?.id
            )
            onPublished()
        } else {
            // Uses the server message, or a fixed fallback when it is missing or blank.
            onMessage(response.body()?.message.orEmpty().ifBlank { "Não foi possível publicar" })
        }
    } catch (error: Exception) {
        // Upload and request exceptions end up here. The fallback text is used when no localized
        // message exists.
        onMessage(error.localizedMessage ?: "Erro ao publicar")
    } finally {
        isPublishing.value = false
    }
}
