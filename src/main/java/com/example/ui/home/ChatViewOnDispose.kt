/*
 * Cleans up when a chat screen leaves composition: it releases the shared active-peer marker,
 * cancels any pending upload and deletes an unsent audio draft.
 */
package com.example.ui.home

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.example.data.remote.PhpConversationDto
import com.example.data.remote.PrimeRealtimeClient

import java.io.File

import kotlinx.coroutines.Job

internal class ChatViewOnDispose(
    private val conversation: PhpConversationDto,
    private val uploadJob: MutableState<Job?>,
    private val currentAudioDraftFile: State<File?>,
) : DisposableEffectResult {
    override fun dispose() {
        // Only clear the active peer if no other chat has taken over in the meantime
        if (PrimeRealtimeClient.activeChatPeerId == conversation.peerId) {
            PrimeRealtimeClient.activeChatPeerId = null
        }
        // Both states are read when dispose runs, so the job and draft file handled are the latest
        // ones, not those present when this object was built.
        uploadJob.value?.cancel()
        currentAudioDraftFile.value?.delete()
    }
}
