package com.example.data.remote

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class PhpUserIdRequest(
    @Json(name = "user_id") val userId: String
)
