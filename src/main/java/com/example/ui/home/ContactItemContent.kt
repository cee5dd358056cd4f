package com.example.ui.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.example.data.local.UserEntity
import com.example.data.remote.PhpConversationDto
import com.example.data.remote.PhpPresenceDto

/**
 * Builds lazy list rows for contacts. Tapping a row opens an uncreated conversation with that
 * contact.
 */
internal class ContactItemContent(
    private val items: List<UserEntity>,
    private val onOpenProfile: (UserEntity) -> Unit,
    private val onOpenConversation: (PhpConversationDto) -> Unit,
    private val presenceByUserState: MutableState<Map<String, PhpPresenceDto>>
) {
    /**
     * Reading the presence state here makes rows recompose when the map changes. A contact without
     * an entry gets null. The index must be within items.
     */
    val content: @Composable LazyItemScope.(Int) -> Unit = { index ->
        val contact = items[index]
        ContactMessageRow(
            contact = contact,
            presence = presenceByUserState.value[contact.id],
            onOpenProfile = { onOpenProfile(contact) },
            onClick = {
                // Starts a new conversation with the contact; id 0 marks it as not yet created.
                onOpenConversation(
                    PhpConversationDto(
                        conversationId = 0L,
                        peerId = contact.id,
                        peerName = contact.name,
                        peerUsername = contact.username,
                        peerAvatar = contact.avatarUrl
                    )
                )
            }
        )
    }
}
