/*
 * Offers a bulk delete-for-everyone action by passing the chosen messages, their id set and the
 * screen's shared state to chatViewDeleteSelectedMessages with the scope string "everyone".
 */
package com.example.ui.home

import android.content.Context

import androidx.compose.runtime.MutableState

import com.example.data.local.MessageDao
import com.example.data.local.UserEntity
import com.example.data.remote.PhpConversationDto
import com.example.data.remote.PhpMessageDto

/**
 * The messages arrive both as a list of objects and as the selectedMessageIds state, and both go
 * on unchanged. Unlike the single-message wrappers, selectedMessageIds sits second here, just
 * after the list, and the scope string is the only added argument.
 */
internal suspend fun deleteSelectedMessagesForEveryone(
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
) = chatViewDeleteSelectedMessages(selectedMessages, selectedMessageIds, currentUser, messageDao, context, conversation, messages, hasLoadedServerMessages, hasMoreBefore, conversationKey, hasLoadedMessagesForFeedback, lastIncomingSeenForFeedback, sendError, "everyone")
