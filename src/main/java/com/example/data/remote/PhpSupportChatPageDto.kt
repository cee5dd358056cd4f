/*
 * Declares one session's page of chat messages, with messages defaulting to an empty list when
 * absent.
 */
package com.example.data.remote

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class PhpSupportChatPageDto(
    @Json(name = "session_id") val sessionId: Long,
    @Json(name = "messages") val messages: List<PhpSupportChatMessageDto> = emptyList()
)
