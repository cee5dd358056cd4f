package com.example.ui.home

import com.example.data.local.UserEntity
import com.example.data.remote.PhpConversationDto
import com.example.data.remote.toUserEntity

internal class ContactProfileAction(
    private val onOpenProfile: (UserEntity) -> Unit,
    private val contactsById: Map<String, UserEntity>,
    private val conversation: PhpConversationDto
) : () -> Unit {
    override fun invoke() {
        val peer = contactsById[conversation.peerId]
        // If the peer is not a known contact, a user built from the conversation is used instead.
        onOpenProfile(peer ?: conversation.toUserEntity())
    }
}
