/*
 * Holds one support chat session as read from JSON. Only session_id and session_token are
 * required, status defaults to "ABERTO", contact defaults to an empty string, and the remaining
 * fields default to null.
 */
package com.example.data.remote

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class PhpSupportChatSessionDto(
    @Json(name = "session_id")
    val sessionId: Long,
    @Json(name = "session_token")
    val sessionToken: String,
    @Json(name = "contact")
    val contact: String = "",
    @Json(name = "assigned_support_user_id")
    val assignedSupportUserId: String? = null,
    @Json(name = "status")
    val status: String = "ABERTO",
    @Json(name = "created_at")
    val createdAt: String? = null,
    @Json(name = "updated_at")
    val updatedAt: String? = null
)
