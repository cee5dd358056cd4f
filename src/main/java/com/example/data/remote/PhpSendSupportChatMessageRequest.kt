/*
 * Request body for sending a support chat message. Only session_token lacks a default, and
 * @JsonClass(generateAdapter = true) makes Moshi serialize it through
 * PhpSendSupportChatMessageRequestJsonAdapter.
 */
package com.example.data.remote

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class PhpSendSupportChatMessageRequest(
    @Json(name = "session_token") val sessionToken: String,
    @Json(name = "sender_type") val senderType: String = "VISITANTE",
    @Json(name = "sender_user_id") val senderUserId: String? = null,
    @Json(name = "contact") val contact: String = "",
    @Json(name = "message_type") val messageType: String = "TEXT",
    @Json(name = "body") val body: String = "",
    @Json(name = "media_url") val mediaUrl: String = "",
    @Json(name = "media_mime") val mediaMime: String = "",
    @Json(name = "media_size") val mediaSize: Long = 0L,
)
