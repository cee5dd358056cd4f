/*
 * Reacts to realtime events about one assigned support chat. Only raw events of type
 * support_chat_changed whose payload session_token equals this chat's token are handled, and all
 * other events are ignored. A resolved action closes the view through onBack; any other action
 * reloads the message list into the shared messages state.
 */
package com.example.ui.home

import androidx.compose.runtime.MutableState
import com.example.data.remote.PhpAssignedSupportChatDto
import com.example.data.remote.PhpSupportChatMessageDto
import com.example.data.remote.PrimeRealtimeEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

internal class SupportAgentChatViewCollector(
    private val supportChat: PhpAssignedSupportChatDto,
    private val onBack: () -> Unit,
    private val scope: CoroutineScope,
    private val messages: MutableState<List<PhpSupportChatMessageDto>>,
) : FlowCollector<PrimeRealtimeEvent> {
    override suspend fun emit(event: PrimeRealtimeEvent) {
        if (event is PrimeRealtimeEvent.Raw &&
            event.type == "support_chat_changed" &&
            event.payload.optString("session_token") == supportChat.sessionToken
        ) {
            // Example: action "resolved" calls onBack and skips the refresh; action "updated"
            // refreshes instead.
            if (event.payload.optString("action") == "resolved") {
                onBack()
            } else {
                // Refreshing passes the same messages state, so the reloaded list replaces what
                // the view shows.
                refreshSupportMessages(scope, supportChat, messages)
            }
        }
    }
}
