package com.example.data.remote

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

// DTO for backend block action (snake_case keys)
@JsonClass(generateAdapter = true)
data class PhpBlockRequest(
    @param:Json(name = "user_id") val userId: String,
    @param:Json(name = "target_user_id") val targetUserId: String,
    // Default to the user and target ids when not given.
    @param:Json(name = "blocker_id") val blockerId: String = userId,
    @param:Json(name = "blocked_id") val blockedId: String = targetUserId
)
