/*
 * Story media upload fields under snake_case keys; only media_url is required, and an omitted
 * media_size defaults to 0.
 */
package com.example.data.remote

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class PhpStoryMediaUploadDto(
    @Json(name = "media_url") val mediaUrl: String,
    @Json(name = "media_mime") val mediaMime: String? = null,
    @Json(name = "media_size") val mediaSize: Long? = 0L,
    @Json(name = "story_type") val storyType: String? = null,
)
