/*
 * Holds one story viewer read from JSON; only id is required, and every other field falls back to
 * an empty string when absent.
 */
package com.example.data.remote

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class PhpStoryViewerDto(
    @Json(name = "id") val id: String,
    @Json(name = "username") val username: String? = "",
    @Json(name = "name") val name: String? = "",
    @Json(name = "avatar_url") val avatarUrl: String? = "",
    @Json(name = "viewed_at") val viewedAt: String? = ""
)
