package com.example.ui.home

import androidx.compose.runtime.MutableState

import com.example.data.local.UserEntity
import com.example.data.remote.PhpAssignedSupportChatDto
import com.example.data.remote.PhpConversationDto
import com.example.data.remote.PhpPresenceDto
import com.example.data.remote.PrimeRealtimeEvent

import kotlinx.coroutines.flow.FlowCollector

// Keeps the conversation list, support chats and presence map in sync with realtime events.
internal class ConversationListCollector(
    private val currentUser: UserEntity,
    private val onUnreadCountChanged: (Int) -> Unit,
    private val conversationsState: MutableState<List<PhpConversationDto>>,
    private val isLoadingState: MutableState<Boolean>,
    private val supportChatsState: MutableState<List<PhpAssignedSupportChatDto>>,
    private val presenceByUserState: MutableState<Map<String, PhpPresenceDto>>
) : FlowCollector<PrimeRealtimeEvent> {
    override suspend fun emit(event: PrimeRealtimeEvent) {
        when (event) {
            is PrimeRealtimeEvent.MessageChanged -> {
                // Only messages the current user sent or received reload the list. Messages
                // between other users are ignored.
                if (event.senderId == currentUser.id || event.receiverId == currentUser.id) {
                    refreshConversations(currentUser, onUnreadCountChanged, conversationsState, isLoadingState)
                }
            }
            is PrimeRealtimeEvent.Raw -> {
                // Raw events of any other type are ignored.
                when (event.type) {
                    "profile_changed" -> refreshConversations(currentUser, onUnreadCountChanged, conversationsState, isLoadingState)
                    "support_chat_changed" -> {
                        // Only support chats assigned to this user trigger a reload.
                        if (event.payload.optString("support_user_id") == currentUser.id) {
                            refreshSupportChats(currentUser, supportChatsState)
                        }
                    }
                }
            }
            is PrimeRealtimeEvent.Presence -> {
                // Presence events about the current user are skipped, so the map only holds other
                // users.
                if (event.userId != currentUser.id) {
                    // A new map is assigned rather than mutated, so the state value changes and
                    // observers update. A repeat event for the same user replaces that user's
                    // earlier entry.
                    presenceByUserState.value = presenceByUserState.value + (event.userId to PhpPresenceDto(
                        userId = event.userId,
                        activity = event.activity,
                        isOnline = event.isOnline,
                        lastSeen = event.lastSeen,
                        showOnline = event.showOnline,
                        showLastSeen = event.showLastSeen
                    ))
                }
            }
        }
    }
}
