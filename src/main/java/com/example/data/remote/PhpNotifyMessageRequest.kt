/*
 * Carries sender and receiver ids, message and conversation ids and a message type under
 * snake_case keys; every field is required and non-null.
 */
package com.example.data.remote

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class PhpNotifyMessageRequest(
    @Json(name = "sender_id") val senderId: String,
    @Json(name = "receiver_id") val receiverId: String,
    @Json(name = "message_id") val messageId: Long,
    @Json(name = "conversation_id") val conversationId: Long,
    @Json(name = "message_type") val messageType: String
)
