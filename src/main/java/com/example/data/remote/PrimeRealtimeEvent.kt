/*
 * Models realtime events as a closed sealed hierarchy, so an exhaustive `when` can handle presence
 * updates, message changes and untyped raw payloads without an else branch.
 */
package com.example.data.remote

import org.json.JSONObject

/**
 * Typed Prime realtime events.
 */
sealed class PrimeRealtimeEvent {
    /**
     * The showOnline and showLastSeen flags travel beside isOnline and lastSeen and are not
     * applied to them here; peerId and lastSeen may be null.
     */
    data class Presence(
        val userId: String,
        val peerId: String?,
        val activity: String,
        val isOnline: Boolean,
        val lastSeen: String?,
        val showOnline: Boolean,
        val showLastSeen: Boolean
    ) : PrimeRealtimeEvent()

    /**
     * Only action is required: every id may be null, and the last four fields default to null, so
     * callers can omit them.
     */
    data class MessageChanged(
        val conversationId: Long?,
        val senderId: String?,
        val receiverId: String?,
        val messageId: Long?,
        val action: String,
        val senderName: String? = null,
        val messageType: String? = null,
        val preview: String? = null,
        val senderAvatar: String? = null
    ) : PrimeRealtimeEvent()

    /** Event of a `{type}` with no typed projection, carrying its raw payload. */
    data class Raw(val type: String, val payload: JSONObject) : PrimeRealtimeEvent()
}
