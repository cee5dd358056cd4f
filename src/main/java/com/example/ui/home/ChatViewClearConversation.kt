/*
 * Wraps chatViewClearConversation as an internal suspend entry point, passing every argument
 * through by name and unchanged. The MutableState holders are passed by reference, so any value
 * the callee writes to messages, the paging and feedback flags, or sendError is seen by whoever
 * owns those states. Because it suspends, callers must run it from a coroutine, such as a Compose
 * scope.
 */
package com.example.ui.home

import android.content.Context

import androidx.compose.runtime.MutableState

import com.example.data.local.MessageDao
import com.example.data.local.UserEntity
import com.example.data.remote.PhpConversationDto
import com.example.data.remote.PhpMessageDto

internal suspend fun clearConversationFromChatView(
    currentUser: UserEntity,
    conversation: PhpConversationDto,
    messageDao: MessageDao,
    conversationKey: String,
    messages: MutableState<List<PhpMessageDto>>,
    hasLoadedServerMessages: MutableState<Boolean>,
    hasMoreBefore: MutableState<Boolean>,
    hasLoadedMessagesForFeedback: MutableState<Boolean>,
    lastIncomingSeenForFeedback: MutableState<Long>,
    context: Context,
    sendError: MutableState<String>,
) {
    chatViewClearConversation(
        currentUser = currentUser,
        conversation = conversation,
        messageDao = messageDao,
        conversationKey = conversationKey,
        messages = messages,
        hasLoadedServerMessages = hasLoadedServerMessages,
        hasMoreBefore = hasMoreBefore,
        hasLoadedMessagesForFeedback = hasLoadedMessagesForFeedback,
        lastIncomingSeenForFeedback = lastIncomingSeenForFeedback,
        context = context,
        sendError = sendError,
    )
}
