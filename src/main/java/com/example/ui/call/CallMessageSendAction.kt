package com.example.ui.call

import androidx.compose.runtime.MutableState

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
