package com.example.data.remote

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * One chat message as the API sends it. id, conversation_id, sender_id, receiver_id and
 * message_type are required; the rest default to null when absent.
 */
@JsonClass(generateAdapter = true)
data class PhpMessageDto(
    @Json(name = "id") val id: Long,
    @Json(name = "conversation_id") val conversationId: Long,
    @Json(name = "client_message_id") val clientMessageId: String? = null,
    @Json(name = "sender_id") val senderId: String,
    @Json(name = "receiver_id") val receiverId: String,
    @Json(name = "message_type") val messageType: String,
    @Json(name = "encrypted_payload") val encryptedPayload: String? = null,
    @Json(name = "media_url") val mediaUrl: String? = null,
    @Json(name = "media_mime") val mediaMime: String? = null,
    @Json(name = "media_size") val mediaSize: Long? = null,
    @Json(name = "encryption_version") val encryptionVersion: String? = null,
    @Json(name = "nonce") val nonce: String? = null,
    @Json(name = "status") val status: String? = null,
    @Json(name = "reply_to_message_id") val replyToMessageId: Long? = null,
    @Json(name = "created_at") val createdAt: String? = null,
    @Json(name = "delivered_at") val deliveredAt: String? = null,
    @Json(name = "read_at") val readAt: String? = null,
    @Json(name = "media_downloaded_at") val mediaDownloadedAt: String? = null
)
