/*
 * Adapts a text send to a single suspending entry point that takes the message text first and
 * forwards every argument to sendTextMessage under the same name.
 */
package com.example.ui.home

import android.content.Context

import androidx.compose.runtime.MutableState

import com.example.data.local.MessageDao
import com.example.data.local.UserEntity
import com.example.data.remote.PhpConversationDto
import com.example.data.remote.PhpMessageDto

/**
 * Because it is a suspend function, it must be called from a coroutine, and it returns only when
 * sendTextMessage returns. Unlike the audio path, it takes no scope, upload job or upload state.
 */
internal suspend fun sendTextMessageAction(
    text: String,
    isPeerBlocked: Boolean,
    sendError: MutableState<String>,
    currentUser: UserEntity,
    conversation: PhpConversationDto,
    isSending: MutableState<Boolean>,
    messageDao: MessageDao,
    conversationKey: String,
    hasLoadedServerMessages: MutableState<Boolean>,
    messages: MutableState<List<PhpMessageDto>>,
    hasMoreBefore: MutableState<Boolean>,
    hasLoadedMessagesForFeedback: MutableState<Boolean>,
    lastIncomingSeenForFeedback: MutableState<Long>,
    context: Context,
) {
    // Named arguments make moving text to the end of the call harmless.
    sendTextMessage(
        isPeerBlocked = isPeerBlocked,
        sendError = sendError,
        currentUser = currentUser,
        conversation = conversation,
        isSending = isSending,
        messageDao = messageDao,
        conversationKey = conversationKey,
        hasLoadedServerMessages = hasLoadedServerMessages,
        messages = messages,
        hasMoreBefore = hasMoreBefore,
        hasLoadedMessagesForFeedback = hasLoadedMessagesForFeedback,
        lastIncomingSeenForFeedback = lastIncomingSeenForFeedback,
        context = context,
        text = text,
    )
}
