/*
 * Handles realtime events for one open chat. Message changes that touch this conversation lead to
 * a message reload through chatViewRefreshMessages, and presence updates for the peer are written
 * into peerPresence. The collector keeps no state of its own. It only changes the DAO and the
 * MutableState holders it was given, so it shares them with the screen that created it. A delete
 * is applied locally first (database, list, selection, notification) and then refreshed; a clear
 * refreshes at once; any other action refreshes with a notify flag.
 */
package com.example.ui.home

import android.content.Context

import androidx.compose.runtime.MutableState

import com.example.data.local.MessageDao
import com.example.data.local.UserEntity
import com.example.data.remote.PhpConversationDto
import com.example.data.remote.PhpMessageDto
import com.example.data.remote.PhpPresenceDto
import com.example.data.remote.PrimeRealtimeEvent
import com.example.service.MessageNotificationManager

import kotlinx.coroutines.flow.FlowCollector

internal class ChatViewRealtimeCollector(
    val conversation: PhpConversationDto,
    val messageDao: MessageDao,
    val context: Context,
    val currentUser: UserEntity,
    val messages: MutableState<List<PhpMessageDto>>,
    val selectedMessageIds: MutableState<Set<Long>>,
    val hasLoadedServerMessages: MutableState<Boolean>,
    val hasMoreBefore: MutableState<Boolean>,
    val conversationKey: String,
    val hasLoadedMessagesForFeedback: MutableState<Boolean>,
    val lastIncomingSeenForFeedback: MutableState<Long>,
    val peerPresence: MutableState<PhpPresenceDto?>
) : FlowCollector<PrimeRealtimeEvent> {
    override suspend fun emit(event: PrimeRealtimeEvent) {
        when (event) {
            is PrimeRealtimeEvent.MessageChanged -> {
                // The null check keeps a missing conversationId from matching a conversation whose
                // own id is also null; a match on the peer as sender or receiver is enough on its
                // own.
                val belongsToActiveChat =
                    event.senderId == conversation.peerId ||
                        event.receiverId == conversation.peerId ||
                        (event.conversationId != null && event.conversationId == conversation.conversationId)
                if (belongsToActiveChat) {
                    val changedId = event.messageId
                    // A delete event without a messageId skips this branch and falls through to
                    // the ordinary refresh below.
                    if (event.action == "delete" && changedId != null) {
                        messageDao.delete(changedId)
                        // Pruning the list and the selection right away hides the deleted message
                        // and stops it staying selected before the reload finishes.
                        messages.value = messages.value.filterNot { it.id == changedId }
                        selectedMessageIds.value = selectedMessageIds.value - changedId
                        MessageNotificationManager.cancelMessageNotification(context, event.senderId ?: "", messageId = changedId)
                        // Both delete and clear pass bypassConversationThrottle = true so the
                        // reload runs even when a recent one happened; the return stops a second
                        // refresh further down.
                        chatViewRefreshMessages(
                            currentUser,
                            conversation,
                            hasLoadedServerMessages,
                            messages,
                            hasMoreBefore,
                            messageDao,
                            conversationKey,
                            hasLoadedMessagesForFeedback,
                            lastIncomingSeenForFeedback,
                            context,
                            bypassConversationThrottle = true,
                        )
                        return
                    }
                    if (event.action == "clear") {
                        chatViewRefreshMessages(
                            currentUser,
                            conversation,
                            hasLoadedServerMessages,
                            messages,
                            hasMoreBefore,
                            messageDao,
                            conversationKey,
                            hasLoadedMessagesForFeedback,
                            lastIncomingSeenForFeedback,
                            context,
                            bypassConversationThrottle = true,
                        )
                        return
                    }
                    // Example: action "sent" with senderId = peer and receiverId = current user
                    // gives true, while the current user's own message to the peer gives false.
                    val shouldNotify = event.action == "sent" && event.senderId == conversation.peerId && event.receiverId == currentUser.id
                    // Unlike the delete and clear calls, this one does not name
                    // bypassConversationThrottle; shouldNotify is passed as the last positional
                    // argument.
                    chatViewRefreshMessages(currentUser, conversation, hasLoadedServerMessages, messages, hasMoreBefore, messageDao, conversationKey, hasLoadedMessagesForFeedback, lastIncomingSeenForFeedback, context, shouldNotify)
                }
            }
            is PrimeRealtimeEvent.Presence -> {
                // Presence for any other user is ignored, and all other event types fall to the
                // empty else branch.
                if (event.userId == conversation.peerId) {
                    peerPresence.value = PhpPresenceDto(event.userId, event.activity, event.isOnline, event.lastSeen, event.showOnline, event.showLastSeen)
                }
            }
            else -> {}
        }
    }

}
