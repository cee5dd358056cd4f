/*
 * Offers a delete-for-me action for one chat message by forwarding the message and the chat
 * screen's shared state to chatViewDeleteMessage with the scope string "me".
 */
package com.example.ui.home

import android.content.Context

import androidx.compose.runtime.MutableState

import com.example.data.local.MessageDao
import com.example.data.local.UserEntity
import com.example.data.remote.PhpConversationDto
import com.example.data.remote.PhpMessageDto

/**
 * This matches deleteMessageForEveryone argument for argument, and only the trailing scope string
 * differs. Any change to the delegate's parameter list has to be applied to both wrappers. The
 * message moves from first to last position in the forwarded call.
 */
internal suspend fun deleteMessageForMe(
    message: PhpMessageDto,
    currentUser: UserEntity,
    messageDao: MessageDao,
    context: Context,
    conversation: PhpConversationDto,
    messages: MutableState<List<PhpMessageDto>>,
    selectedMessageIds: MutableState<Set<Long>>,
    hasLoadedServerMessages: MutableState<Boolean>,
    hasMoreBefore: MutableState<Boolean>,
    conversationKey: String,
    hasLoadedMessagesForFeedback: MutableState<Boolean>,
    lastIncomingSeenForFeedback: MutableState<Long>,
    sendError: MutableState<String>,
) = chatViewDeleteMessage(currentUser, messageDao, context, conversation, messages, selectedMessageIds, hasLoadedServerMessages, hasMoreBefore, conversationKey, hasLoadedMessagesForFeedback, lastIncomingSeenForFeedback, sendError, message, "me")
