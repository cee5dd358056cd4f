/*
 * Holds one assigned support chat session parsed from JSON by a generated Moshi adapter, which
 * maps the snake_case keys onto properties and fills in defaults for absent keys.
 */
package com.example.data.remote

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Only sessionId and sessionToken lack defaults, so a payload missing either one fails to parse;
 * status falls back to ABERTO.
 */
@JsonClass(generateAdapter = true)
data class PhpAssignedSupportChatDto(
    @Json(name = "session_id") val sessionId: Long,
    @Json(name = "session_token") val sessionToken: String,
    @Json(name = "contact") val contact: String = "",
    @Json(name = "status") val status: String = "ABERTO",
    @Json(name = "last_body") val lastBody: String = "",
    @Json(name = "last_message_type") val lastMessageType: String = "",
    @Json(name = "last_media_url") val lastMediaUrl: String = "",
    @Json(name = "last_created_at") val lastCreatedAt: String = "",
    @Json(name = "updated_at") val updatedAt: String = ""
)
