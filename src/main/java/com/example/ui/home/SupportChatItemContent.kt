package com.example.ui.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.example.data.remote.PhpAssignedSupportChatDto

internal class SupportChatItemContent(
    private val items: List<PhpAssignedSupportChatDto>,
    private val onOpenSupportChat: (PhpAssignedSupportChatDto) -> Unit
) {
    /**
     * The index must be within items. A click passes the chat at that index.
     */
    val content: @Composable LazyItemScope.(Int) -> Unit = { index ->
        val chat = items[index]
        SupportChatRow(
            chat = chat,
            onClick = { onOpenSupportChat(chat) }
        )
    }
}
