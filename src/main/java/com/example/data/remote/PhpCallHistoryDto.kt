/*
 * Holds one call history record as exchanged in JSON, with each property bound to a snake_case
 * key. Only the three IDs are required, and every other field falls back to a default when its key
 * is missing.
 */
package com.example.data.remote

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * A key sent as JSON null sets a nullable field to null, not to its default.
 */
@JsonClass(generateAdapter = true)
data class PhpCallHistoryDto(
    @Json(name = "call_id") val callId: String,
    @Json(name = "caller_id") val callerId: String,
    @Json(name = "receiver_id") val receiverId: String,
    @Json(name = "call_type") val callType: String = "VIDEO",
    @Json(name = "status") val status: String = "MISSED",
    @Json(name = "duration_seconds") val durationSeconds: Int? = 0,
    @Json(name = "created_at") val createdAt: String? = null,

    @Json(name = "caller_name") val callerName: String? = "",
    @Json(name = "caller_username") val callerUsername: String? = "",
    @Json(name = "caller_avatar") val callerAvatar: String? = "",

    @Json(name = "receiver_name") val receiverName: String? = "",
    @Json(name = "receiver_username") val receiverUsername: String? = "",
    @Json(name = "receiver_avatar") val receiverAvatar: String? = ""
)
