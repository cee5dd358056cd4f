package com.example.data.remote

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

// DTO for backend call actions (snake_case keys)
@JsonClass(generateAdapter = true)
data class PhpCallActionRequest(
    @param:Json(name = "call_id") val callId: String,
    @param:Json(name = "user_id") val userId: String,
    @param:Json(name = "status") val status: String,
    @param:Json(name = "duration_seconds") val durationSeconds: Int? = 0
)
