/*
 * Declares the Moshi-mapped shape of one support chat message as the server sends it, with
 * snake_case JSON keys. Only id, sessionId and senderType have no default value.
 */
package com.example.data.remote

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class PhpSupportChatMessageDto(
    @Json(name = "id") val id: Long,
    @Json(name = "session_id") val sessionId: Long,
    @Json(name = "sender_type") val senderType: String,
    @Json(name = "sender_user_id") val senderUserId: String? = null,
    @Json(name = "message_type") val messageType: String = "TEXT",
    @Json(name = "body") val body: String = "",
    @Json(name = "media_url") val mediaUrl: String = "",
    @Json(name = "media_mime") val mediaMime: String = "",
    @Json(name = "media_size") val mediaSize: Long = 0,
    @Json(name = "created_at") val createdAt: String? = null
)
