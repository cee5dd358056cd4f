/*
 * Collects realtime events from a flow and turns message events addressed to the current user into
 * posted or cancelled notifications, and profile-change events into a user list refresh. Each
 * event is tested against the branches in order, so at most one action runs per event, and any
 * other event is ignored.
 */
package com.example

import android.content.Context
import com.example.data.remote.PrimeRealtimeClient
import com.example.data.remote.PrimeRealtimeEvent
import com.example.service.MessageNotificationManager
import com.example.ui.user.UserViewModel
import kotlinx.coroutines.flow.FlowCollector

internal class PrimeGranAppMessageCollector(
    private val myId: String?,
    private val context: Context,
    private val userViewModel: UserViewModel
) : FlowCollector<PrimeRealtimeEvent> {

    override suspend fun emit(event: PrimeRealtimeEvent) {
        // A notification is skipped for the user's own messages and for the chat currently open
        // with the sender. When myId is null, only events whose receiverId is also null pass this
        // check.
        if (event is PrimeRealtimeEvent.MessageChanged &&
            event.action == "sent" &&
            event.receiverId == myId &&
            event.senderId != myId &&
            PrimeRealtimeClient.activeChatPeerId != event.senderId
        ) {
            // Missing fields get fallbacks: a null or blank sender name becomes Primegran, a null
            // type becomes TEXT and a null message id becomes 0.
            MessageNotificationManager.showMessageNotification(
                context = context,
                senderName = (event.senderName ?: "").ifBlank { "Primegran" },
                messageType = event.messageType ?: "TEXT",
                senderId = event.senderId ?: "",
                messageId = event.messageId ?: 0L,
                overrideBody = event.preview ?: "",
                senderAvatarUrl = event.senderAvatar ?: ""
            )
        } else if (event is PrimeRealtimeEvent.MessageChanged &&
            event.action == "delete" &&
            event.messageId != null &&
            event.receiverId == myId
        ) {
            // Deletion requires a non-null message id, and the smart cast lets this call pass it
            // directly.
            MessageNotificationManager.cancelMessageNotification(
                context = context,
                senderId = event.senderId ?: "",
                messageId = event.messageId
            )
        } else if (event is PrimeRealtimeEvent.Raw && event.type == "profile_changed") {
            userViewModel.refreshUsers()
        }
    }
}
