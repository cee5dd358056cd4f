/*
 * Keeps one OkHttp WebSocket per user, sends JSON events and turns incoming text frames into
 * PrimeRealtimeEvent values on a shared flow. connect picks a URL (the argument, then the stored
 * config URL, then the default) and adds the user id to it. connectFromPhpConfig first fetches
 * that URL on a background scope. When a socket opens, the listener sends hello and then the saved
 * presence. If the live socket closes or fails, it reconnects after a delay unless close was
 * called. State sits in volatile fields shared by calling threads and OkHttp callback threads, and
 * every send does nothing while no socket exists.
 */
package com.example.data.remote

import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

object PrimeRealtimeClient {
    /**
     * SupervisorJob keeps one failed launch from cancelling the other fetch and reconnect
     * coroutines.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Pings every 25 seconds keep the connection alive and let a dead peer surface as onFailure,
     * which starts a reconnect.
     */
    private val client = OkHttpClient.Builder()
        .pingInterval(25, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .build()

    /**
     * tryEmit never suspends, so an event is dropped if no one collects it or if a collector falls
     * more than 64 events behind.
     */
    private val _events = MutableSharedFlow<PrimeRealtimeEvent>(extraBufferCapacity = 64)
    val events: SharedFlow<PrimeRealtimeEvent> = _events

    /** Peer id of the chat that is currently open. */
    @Volatile
    var activeChatPeerId: String? = null

    /**
     * Holds the live socket; onClosed and onFailure compare against it to ignore callbacks from
     * sockets that have been replaced.
     */
    @Volatile
    private var socket: WebSocket? = null
    /**
     * close leaves this set, so closeAsOffline can still read it and reconnect can check it.
     */
    @Volatile
    private var connectedUserId: String? = null
    /**
     * URL from the server config, kept for later calls to connect that pass no URL.
     */
    @Volatile
    private var configuredUrl: String? = null
    /**
     * Set by close and cleared by connect; it stops any scheduled reconnect.
     */
    @Volatile
    private var manuallyClosed = false
    /**
     * Merges a close and a failure on the same socket into one pending reconnect.
     */
    @Volatile
    private var reconnecting = false
    /**
     * Last presence sent, replayed by onOpen on each new socket.
     */
    @Volatile
    private var lastPresencePayload: JSONObject? = null

    fun connect(userId: String, url: String? = null) {
        if (userId.isBlank()) return
        // Calling again for the same user with a socket in place does nothing, even if a different
        // url is given.
        if (connectedUserId == userId && socket != null) return
        // A reconnect of the same user keeps its presence, so that onOpen sends it again.
        val presence = lastPresencePayload?.takeIf { connectedUserId == userId }
        // close sets manuallyClosed and clears the presence, so both are restored on the lines
        // after it.
        close()
        lastPresencePayload = presence
        manuallyClosed = false
        connectedUserId = userId
        // A blank url counts as missing and falls back to the configured or default one.
        val resolvedUrl = url?.takeIf { it.isNotBlank() } ?: configuredUrl ?: DEFAULT_WS_URL
        val target = normalizeWebSocketUrl(resolvedUrl, userId)
        val request = Request.Builder().url(target).build()
        socket = client.newWebSocket(request, listener(userId, resolvedUrl))
    }

    fun connectFromPhpConfig(userId: String) {
        if (userId.isBlank()) return
        if (connectedUserId == userId && socket != null) return
        // Runs on Dispatchers.IO so the config request stays off the caller's thread.
        scope.launch {
            // Any failure, missing body or blank wsUrl gives null here.
            val configured = runCatching {
                PhpApiClient.service.getRealtimeConfig().body()?.data?.wsUrl.orEmpty().takeIf { it.isNotBlank() }
            }.getOrNull()
            configured?.let { configuredUrl = it }
            // If both are null, connect falls back to DEFAULT_WS_URL.
            connect(userId, configured ?: configuredUrl)
        }
    }

    fun close() {
        manuallyClosed = true
        lastPresencePayload = null
        // Code 1000 is the WebSocket normal-closure status.
        socket?.close(1000, "closed")
        socket = null
    }

    fun closeAsOffline(onlineEnabled: Boolean, lastSeenEnabled: Boolean) {
        val userId = connectedUserId
        if (!userId.isNullOrBlank()) {
            // The offline event must go out before close, because close clears the socket and
            // later sends would be dropped.
            send(
                JSONObject()
                    .put("type", "presence_offline")
                    .put("user_id", userId)
                    .put("online_enabled", onlineEnabled)
                    .put("last_seen_enabled", lastSeenEnabled)
            )
        }
        close()
    }

    fun sendPresence(userId: String, peerId: String?, activity: String, onlineEnabled: Boolean, lastSeenEnabled: Boolean) {
        val payload = JSONObject()
            .put("type", "presence")
            .put("user_id", userId)
            .put("peer_id", peerId)
            .put("activity", activity)
            .put("online_enabled", onlineEnabled)
            .put("last_seen_enabled", lastSeenEnabled)
        // Saved before sending, so it is replayed after a reconnect even if no socket is open now.
        lastPresencePayload = payload
        send(payload)
    }

    fun sendMessageChanged(
        senderId: String,
        receiverId: String,
        conversationId: Long?,
        messageId: Long?,
        action: String,
        senderName: String? = null,
        messageType: String? = null,
        preview: String? = null,
        senderAvatar: String? = null,
    ) {
        // org.json's put drops a key whose value is null, so optional fields left null are simply
        // left out.
        send(
            JSONObject()
                .put("type", "message_changed")
                .put("sender_id", senderId)
                .put("receiver_id", receiverId)
                .put("conversation_id", conversationId)
                .put("message_id", messageId)
                .put("action", action)
                .put("sender_name", senderName)
                .put("message_type", messageType)
                .put("preview", preview)
                .put("sender_avatar", senderAvatar)
        )
    }

    fun sendRead(readerId: String, peerId: String, conversationId: Long?, upToMessageId: Long?) {
        // A read receipt reuses the message_changed type: the reader is the sender, and message_id
        // marks the last message read.
        send(
            JSONObject()
                .put("type", "message_changed")
                .put("sender_id", readerId)
                .put("receiver_id", peerId)
                .put("conversation_id", conversationId)
                .put("message_id", upToMessageId)
                .put("action", "read")
        )
    }

    fun sendAppChanged(userId: String, entity: String, action: String, entityId: Long? = null) {
        // For entity "order", this sends type "order_changed" with the id under "order_id".
        send(
            JSONObject()
                .put("type", "${entity}_changed")
                .put("user_id", userId)
                .put("${entity}_id", entityId)
                .put("action", action)
        )
    }

    /**
     * Sends a `support_chat_changed` event for the given support session,
     * including its channel name `support_session:{token}`.
     */
    fun sendSupportChatChanged(sessionToken: String, sessionId: Long?, supportUserId: String?, action: String) {
        send(
            JSONObject()
                .put("type", "support_chat_changed")
                .put("session_token", sessionToken)
                .put("session_channel", supportSessionChannel(sessionToken))
                .put("session_id", sessionId)
                .put("support_user_id", supportUserId)
                .put("action", action)
        )
    }

    /**
     * The token is trimmed, so "  abc " gives "support_session:abc".
     */
    fun supportSessionChannel(sessionToken: String): String =
        "support_session:${sessionToken.trim()}"

    private fun send(payload: JSONObject) {
        socket?.send(payload.toString())
    }

    private fun listener(userId: String, url: String) = object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            // Records the socket that actually opened, which may be one created by reconnect.
            socket = webSocket
            send(JSONObject().put("type", "hello").put("user_id", userId))
            lastPresencePayload?.let { send(it) }
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            // Frames that are not JSON objects are ignored.
            val root = runCatching { JSONObject(text) }.getOrElse { return }
            // A missing type reads as "" and, like any unknown type, goes to Raw with the full
            // object.
            when (root.optString("type")) {
                "presence" -> _events.tryEmit(
                    PrimeRealtimeEvent.Presence(
                        userId = root.optString("user_id"),
                        peerId = root.optString("peer_id").ifBlank { null },
                        activity = root.optString("activity", "IDLE"),
                        isOnline = root.optBoolean("is_online", false),
                        lastSeen = root.optString("last_seen").ifBlank { null },
                        showOnline = root.optBoolean("show_online", true),
                        showLastSeen = root.optBoolean("show_last_seen", true),
                    )
                )
                "message_changed" -> _events.tryEmit(
                    PrimeRealtimeEvent.MessageChanged(
                        conversationId = if (root.has("conversation_id") && !root.isNull("conversation_id")) root.optLong("conversation_id") else null,
                        senderId = root.optString("sender_id").ifBlank { null },
                        receiverId = root.optString("receiver_id").ifBlank { null },
                        messageId = if (root.has("message_id") && !root.isNull("message_id")) root.optLong("message_id") else null,
                        action = root.optString("action", "changed"),
                        senderName = root.optString("sender_name").ifBlank { null },
                        messageType = root.optString("message_type").ifBlank { null },
                        preview = root.optString("preview").ifBlank { null },
                        senderAvatar = root.optString("sender_avatar").ifBlank { null },
                    )
                )
                else -> _events.tryEmit(PrimeRealtimeEvent.Raw(root.optString("type"), root))
            }
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            // A socket that connect has already replaced neither clears the live one nor reconnects.
            if (socket !== webSocket) return
            socket = null
            reconnect(userId, url)
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            // A socket that connect has already replaced neither clears the live one nor reconnects.
            if (socket !== webSocket) return
            socket = null
            reconnect(userId, url)
        }
    }

    private fun reconnect(userId: String, url: String) {
        // Skips the reconnect after close, or while another reconnect is already waiting.
        if (manuallyClosed || reconnecting) return
        reconnecting = true
        scope.launch {
            // The 1.5-second pause keeps a failing server from being retried in a tight loop.
            delay(1_500)
            reconnecting = false
            // If close ran or connect switched users during the delay, no reconnect is made.
            if (!manuallyClosed && connectedUserId == userId) {
                connect(userId, url)
            }
        }
    }

    private fun normalizeWebSocketUrl(url: String, userId: String): String {
        val base = url.trim().ifBlank { DEFAULT_WS_URL }.trimEnd('/')
        val separator = if (base.contains("?")) "&" else "?"
        return "$base${separator}user_id=$userId"
    }

    /**
     * Used when neither the caller nor the server config gives a URL.
     */
    private const val DEFAULT_WS_URL = "wss://chat.example/realtime"
}
