package com.example.ui.home

import androidx.compose.runtime.MutableState

import com.example.data.remote.PhpConversationDto

internal class ConversationOpenAction(
    private val onUnreadCountChanged: (Int) -> Unit,
    private val onOpenConversation: (PhpConversationDto) -> Unit,
    private val conversation: PhpConversationDto,
    private val conversationsState: MutableState<List<PhpConversationDto>>
) : () -> Unit {
    override fun invoke() {
        val updated = conversationsState.value.map {
            if (it.conversationId == conversation.conversationId) {
                it.copy(unreadCount = 0)
            } else {
                it
            }
        }
        conversationsState.value = updated
        // The unread total is recomputed from the updated list. For example, counts 3 and 2 with
        // the first opened give 2.
        onUnreadCountChanged(updated.sumOf { it.unreadCount })
        // The caller receives the conversation already marked read.
        onOpenConversation(conversation.copy(unreadCount = 0))
    }
}
