/*
 * Offers a delete-for-everyone action for one chat message by passing the message and the chat
 * screen's shared state to chatViewDeleteMessage with the scope string "everyone".
 */
package com.example.ui.home

import android.content.Context

import androidx.compose.runtime.MutableState

import com.example.data.local.MessageDao
import com.example.data.local.UserEntity
import com.example.data.remote.PhpConversationDto
import com.example.data.remote.PhpMessageDto

/**
 * The message comes first here but last in chatViewDeleteMessage, and only its position changes.
 * The state holders are passed as the same objects, so any values the delegate writes reach the
 * caller's UI. The return type and suspension come from that call.
 */
internal suspend fun deleteMessageForEveryone(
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
) = chatViewDeleteMessage(currentUser, messageDao, context, conversation, messages, selectedMessageIds, hasLoadedServerMessages, hasMoreBefore, conversationKey, hasLoadedMessagesForFeedback, lastIncomingSeenForFeedback, sendError, message, "everyone")
