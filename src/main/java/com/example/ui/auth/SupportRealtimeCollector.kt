package com.example.ui.auth

import android.content.Context
import android.widget.Toast
import com.example.data.remote.PhpSupportChatMessageDto
import com.example.data.remote.PrimeRealtimeEvent
import kotlinx.coroutines.flow.FlowCollector

// Reacts to realtime support chat changes for the current support session.
internal class SupportRealtimeCollector(
    val context: Context,
    val strings: AuthStrings,
    val sessionTokenState: androidx.compose.runtime.MutableState<String>,
    val prefs: android.content.SharedPreferences,
    val messagesState: androidx.compose.runtime.MutableState<List<PhpSupportChatMessageDto>>,
    val messageState: androidx.compose.runtime.MutableState<String>,
    val lastSupportMessageIdState: androidx.compose.runtime.MutableState<Long>,
    val scope: kotlinx.coroutines.CoroutineScope,
    val loadingState: androidx.compose.runtime.MutableState<Boolean>,
    val contactState: androidx.compose.runtime.MutableState<String>
) : FlowCollector<PrimeRealtimeEvent> {
    override suspend fun emit(value: PrimeRealtimeEvent) {
        // Only raw events are handled; every other event type is ignored.
        val raw = value as? PrimeRealtimeEvent.Raw ?: return
        if (raw.type != "support_chat_changed") return
        val currentToken = sessionTokenState.value
        val payloadToken = raw.payload.optString("session_token")
        // Events for any other support session are dropped, so one chat never reloads or resets
        // for another.
        if (payloadToken != currentToken) return
        // A resolved chat is closed here: the user is told, and a fresh support session replaces
        // the current one.
        if (raw.payload.optString("action") == "resolved") {
            Toast.makeText(context, strings.supportResolved, Toast.LENGTH_SHORT).show()
            startFreshSupportSession(prefs, sessionTokenState, messagesState, messageState, lastSupportMessageIdState)
        } else {
            // Any other change triggers a full message reload, not an incremental update.
            refreshSupportMessages(scope, loadingState, prefs, context, strings, sessionTokenState, contactState, messagesState, lastSupportMessageIdState, messageState, true)
        }
    }
}
