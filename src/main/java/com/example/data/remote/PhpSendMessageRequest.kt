/*
 * Request body for sending a chat message. Sender, receiver, client message ID and type must be
 * given, and the other fields take defaults when absent: media size becomes 0 rather than null,
 * and encryption version becomes "v1".
 */
package com.example.data.remote

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class PhpSendMessageRequest(
    @Json(name = "sender_id") val senderId: String,
    @Json(name = "receiver_id") val receiverId: String,
    @Json(name = "client_message_id") val clientMessageId: String,
    @Json(name = "message_type") val messageType: String,
    @Json(name = "encrypted_payload") val encryptedPayload: String? = null,
    @Json(name = "media_url") val mediaUrl: String? = null,
    @Json(name = "media_mime") val mediaMime: String? = null,
    @Json(name = "media_size") val mediaSize: Long? = 0L,
    @Json(name = "encryption_version") val encryptionVersion: String = "v1",
    @Json(name = "nonce") val nonce: String? = null,
    @Json(name = "reply_to_message_id") val replyToMessageId: Long? = null
)
