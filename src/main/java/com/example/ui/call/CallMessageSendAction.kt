package com.example.ui.call

import androidx.compose.runtime.MutableState
import com.example.data.local.UserEntity
import com.example.ui.home.sendChatMessage

/**
 * Passes every argument unchanged and in the same order to sendCallMessage, sharing the same state
 * holders.
 */
suspend fun sendCallMessageAction(
    currentUserId: String,
    activeCall: ActiveCallInfo,
    callMessageInput: MutableState<String>,
    isSendingCallMessage: MutableState<Boolean>,
    callMessageError: MutableState<String>,
    showMessageComposer: MutableState<Boolean>
) = sendCallMessage(
    currentUserId,
    activeCall,
    callMessageInput,
    isSendingCallMessage,
    callMessageError,
    showMessageComposer
)

/**
 * Sends the typed text to the other party of the call the way the chat does. On success the input
 * is cleared and the composer closed; on failure the error is shown and the text kept.
 */
suspend fun sendCallMessage(
    currentUserId: String,
    activeCall: ActiveCallInfo,
    callMessageInput: MutableState<String>,
    isSendingCallMessage: MutableState<Boolean>,
    callMessageError: MutableState<String>,
    showMessageComposer: MutableState<Boolean>
) {
    val text = callMessageInput.value.trim()
    if (text.isEmpty() || isSendingCallMessage.value) return
    isSendingCallMessage.value = true
    callMessageError.value = ""
    sendChatMessage(UserEntity(id = currentUserId, username = "", name = "", email = ""), activeCall.callerId, text)
        .onSuccess {
            callMessageInput.value = ""
            showMessageComposer.value = false
        }
        .onFailure { callMessageError.value = it.message ?: "Não foi possível enviar a mensagem" }
    isSendingCallMessage.value = false
}
