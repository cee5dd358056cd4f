package com.example.data.remote

import com.squareup.moshi.Json

data class PhpCreateStoryRequest(
    @Json(name = "user_id") val userId: String,
    @Json(name = "story_type") val type: String,
    @Json(name = "text_content") val contentText: String? = null,
    @Json(name = "media_url") val mediaUrl: String? = null,
    @Json(name = "media_mime") val mediaMime: String? = null,
    @Json(name = "link_url") val targetUrl: String? = null,
    @Json(name = "expires_in_hours") val expiresInHours: Int = 24
)
