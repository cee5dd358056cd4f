/*
 * Filters incoming realtime events down to support-chat changes for the active session token. It
 * then either restarts the support session when the chat is resolved or reloads the messages
 * otherwise. The held Compose states, preferences and scope pass straight through to
 * startFreshSupportSession and refreshSupportMessages.
 */
package com.example.ui.auth

import android.content.Context
import android.content.SharedPreferences
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.example.data.remote.PhpSupportChatMessageDto
import com.example.data.remote.PrimeRealtimeEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

// Reacts to realtime support chat changes for the current support session.
internal class SupportRealtimeCollector(
    val context: Context,
    val strings: AuthStrings,
    val sessionTokenState: MutableState<String>,
    val prefs: SharedPreferences,
    val messagesState: MutableState<List<PhpSupportChatMessageDto>>,
    val messageState: MutableState<String>,
    val lastSupportMessageIdState: MutableState<Long>,
    val scope: CoroutineScope,
    val loadingState: MutableState<Boolean>,
    val contactState: MutableState<String>
) : FlowCollector<PrimeRealtimeEvent> {
    override suspend fun emit(value: PrimeRealtimeEvent) {
        // Only raw events are inspected; every other event type is dropped.
        val raw = value as? PrimeRealtimeEvent.Raw ?: return
        if (raw.type != "support_chat_changed") return
        val currentToken = sessionTokenState.value
        val payloadToken = raw.payload.optString("session_token")
        // The token is read at emit time, so events for a session the user has already left are
        // ignored.
        if (payloadToken != currentToken) return
        if (raw.payload.optString("action") == "resolved") {
            Toast.makeText(context, strings.supportResolved, Toast.LENGTH_SHORT).show()
            // A resolved chat shows a short toast, then starts a new session instead of reloading
            // messages.
            startFreshSupportSession(prefs, sessionTokenState, messagesState, messageState, lastSupportMessageIdState)
        } else {
            refreshSupportMessages(scope, loadingState, prefs, context, strings, sessionTokenState, contactState, messagesState, lastSupportMessageIdState, messageState, true)
        }
    }
}
