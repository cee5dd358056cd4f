/*
 * Deletes the chosen messages for the current user only, by delegating to
 * chatViewDeleteSelectedMessages with a fixed scope. Every other argument is passed through by
 * name and unchanged. Callers therefore do not supply or vary the scope. The selection set, the
 * message list and the flags are shared MutableState holders, so changes the callee makes show up
 * in the caller's UI state.
 */
package com.example.ui.home

import android.content.Context

import androidx.compose.runtime.MutableState

import com.example.data.local.MessageDao
import com.example.data.local.UserEntity
import com.example.data.remote.PhpConversationDto
import com.example.data.remote.PhpMessageDto

internal suspend fun deleteSelectedMessagesForMe(
    selectedMessages: List<PhpMessageDto>,
    selectedMessageIds: MutableState<Set<Long>>,
    currentUser: UserEntity,
    messageDao: MessageDao,
    context: Context,
    conversation: PhpConversationDto,
    messages: MutableState<List<PhpMessageDto>>,
    hasLoadedServerMessages: MutableState<Boolean>,
    hasMoreBefore: MutableState<Boolean>,
    conversationKey: String,
    hasLoadedMessagesForFeedback: MutableState<Boolean>,
    lastIncomingSeenForFeedback: MutableState<Long>,
    sendError: MutableState<String>,
) {
    // Named arguments make the parameter order here irrelevant; scope = "me" is the only value
    // this wrapper adds.
    chatViewDeleteSelectedMessages(
        selectedMessages = selectedMessages,
        selectedMessageIds = selectedMessageIds,
        currentUser = currentUser,
        messageDao = messageDao,
        context = context,
        conversation = conversation,
        messages = messages,
        hasLoadedServerMessages = hasLoadedServerMessages,
        hasMoreBefore = hasMoreBefore,
        conversationKey = conversationKey,
        hasLoadedMessagesForFeedback = hasLoadedMessagesForFeedback,
        lastIncomingSeenForFeedback = lastIncomingSeenForFeedback,
        sendError = sendError,
        scope = "me",
    )
}
