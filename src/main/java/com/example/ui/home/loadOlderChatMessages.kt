/*
 * Loads earlier messages of a conversation by handing the paging flags, the message list and the
 * conversation key to chatViewLoadOlderMessages.
 */
package com.example.ui.home

import androidx.compose.runtime.MutableState

import com.example.data.local.MessageDao
import com.example.data.local.UserEntity
import com.example.data.remote.PhpConversationDto
import com.example.data.remote.PhpMessageDto

/**
 * Arguments are forwarded in their declared order with no extra scope value. isLoadingOlder and
 * hasMoreBefore are the caller's own state objects.
 */
internal suspend fun loadOlderChatMessages(
    isLoadingOlder: MutableState<Boolean>,
    hasMoreBefore: MutableState<Boolean>,
    messages: MutableState<List<PhpMessageDto>>,
    messageDao: MessageDao,
    conversationKey: String,
    currentUser: UserEntity,
    conversation: PhpConversationDto,
) = chatViewLoadOlderMessages(isLoadingOlder, hasMoreBefore, messages, messageDao, conversationKey, currentUser, conversation)
